/*
 * Command-line entry point that runs CodeGenerationMain's code generation and ignores its
 * arguments.
 */
package com.garvalio;

import com.garvalio.framework.code.generation.CodeGenerationMain;

public class CodeGeneration {

    public static void main(String[] args) {
    	CodeGenerationMain.executeCodeGeneration();
    }

}
