/*
 * Wraps one date text, set at construction and only read afterwards.
 */
package ru.galbeto.messages.model;

public class ConversationDate{
	private String date;
	public ConversationDate(String date){
		this.date = date;
	}
	
	public String getDate(){
		return date;
	}
	
	private Integer index;
}
