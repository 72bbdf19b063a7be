package com.garvatix.ciapi.core.dto;

/**
 * One row of the configurable account-summary fields: the field's caption, description, code and
 * current value.
 */
public class CFOItemDTO {

	private final String name;
	private final String description;
	private final int id;
	private CharSequence value;

	public CFOItemDTO(String name, String description, int id, CharSequence value) {
		this.name = name;
		this.description = description;
		this.id = id;
		this.value = value;
	}

	/**
	 * A placeholder row (the list's headers): no text and no field code (-1).
	 */
	public static CFOItemDTO emptyItem() {
		return new CFOItemDTO("", "", -1, "");
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public int getId() {
		return id;
	}

	public CharSequence getValue() {
		return value;
	}

	public void setValue(CharSequence value) {
		this.value = value;
	}
}
