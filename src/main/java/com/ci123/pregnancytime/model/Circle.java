package com.ci123.pregnancytime.model;

/**
 * A forum circle: its qid and its name.
 */
public class Circle {
	private String id;
	private String name;

	public Circle(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
