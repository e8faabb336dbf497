/*
 * Mutable holder with public fields: a counter starting at 0, a String-to-Integer map, a list of
 * node names and a found flag.
 */
package com.garvalio.bpm.config.definition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NodeOrder {
	
	public int NO=0;
	
	public Map<String,Integer> nodeOrderMap = new HashMap<String,Integer>();
	
	public List<String> alreadyPassNodes = new ArrayList<String>();
	
	public boolean found = false;
	
}
