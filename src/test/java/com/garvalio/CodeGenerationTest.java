/*
 * Runs the code generator against the in-memory database the service created, once for each of two
 * tables, then compiles everything it wrote with the system Java compiler. The generator's input
 * is passed through system properties, which are cleared in a finally block so no later test in
 * the JVM sees them.
 */
package com.garvalio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CodeGeneration against the service's database writes four files a table that compile in the project.
 */
class CodeGenerationTest extends BpmTestSupport {

	@Test
	void generatesCompilingCodeForATable(@TempDir Path output) throws Exception {
		// Same in-memory database name as the service uses, so the generator sees the tables the
		// application created; DB_CLOSE_DELAY=-1 keeps that database alive between connections.
		System.setProperty("code.generation.jdbc.url", "jdbc:h2:mem:bpm;USER=sa");
		System.setProperty("code.generation.output", output.toString());
		// Each row gives the table, the class name and the package to generate into.
		String[][] tables = { { "hr_business_trip", "BusinessTrip", "gen.trip" }, { "demo_user", "DemoUser", "gen.user" } };
		try {
			for (String[] table : tables) {
				System.setProperty("code.generation.table", table[0]);
				System.setProperty("code.generation.className", table[1]);
				System.setProperty("code.generation.package", table[2]);
				CodeGeneration.main(new String[0]);
			}
		} finally {
			Stream.of("jdbc.url", "output", "table", "className", "package").forEach(k -> System.clearProperty("code.generation." + k));
		}
		List<String> files;
		try (Stream<Path> walk = Files.walk(output)) {
			files = walk.filter(Files::isRegularFile).map(Path::toString).sorted().collect(Collectors.toList());
		}
		// Two tables at four files each gives 8.
		assertEquals(8, files.size());
		// Checks one generated field exactly, including the tab indent and the nullable column
		// with length 32.
		assertEquals(true, Files.readString(output.resolve("gen/trip/domain/BusinessTrip.java"))
				.contains("@Column(name = \"task_man\", nullable = true, length = 32)\n\tprivate String taskMan;"));
		List<String> args = new ArrayList<>(List.of("-d", output.resolve("classes").toString(), "-cp",
				System.getProperty("java.class.path") + File.pathSeparator + "target/classes"));
		args.addAll(files);
		// A return value of 0 means every generated file compiled without errors.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
	}
}
