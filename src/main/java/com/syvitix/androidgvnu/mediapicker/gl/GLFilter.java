/*
 * Builds a filter from one table row: row {"Name","t1","t2"} gives name "name" and textures [t1,
 * t2], and a one-item row has no textures.
 */
package com.syvitix.androidgvnu.mediapicker.gl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A row of ImageProcessor.Filters: the lowercased name names the shader, and the textures follow
 * in their order.
 */
public class GLFilter {
	String name;
	List<String> textures;

	public GLFilter(String[] row) {
		name = row[0].toLowerCase();
		textures = new ArrayList<String>(Arrays.asList(row).subList(1, row.length));
	}
}
