/*
 * Pairs a row index with a row type integer. Both are fixed at construction.
 */
package ru.galbeto.messages.model;

public class ListViewRow {
	private Integer index;
	private Integer type;
	
	public ListViewRow(Integer index, Integer type) {
		this.index = index;
		this.type = type;
	}
	
	public Integer getType() {
		return type;
	}
	
	public Integer getIndex() {
		return index;
	}
}
