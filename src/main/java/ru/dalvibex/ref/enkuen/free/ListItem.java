/*
 * Holds one entry's word, cased word, description, direction and id, all set once by the
 * constructor and then only read through getters.
 */
package ru.dalvibex.ref.enkuen.free;

public class ListItem {

	String word;
	String caseWord;
	String descr;
	Integer id;
	Integer direction;
	
	/**
	 * The arguments take direction before id, which is the reverse of the field order, so callers
	 * that swap them mix up the two Integers without any error.
	 */
	public ListItem(String _word, String _caseWord, String _descr, Integer _direction, Integer _id){
		word = _word;
		caseWord = _caseWord;
		descr = _descr;
		direction = _direction;
		id = _id;
	}
	
	public String getCaseWord(){
		return caseWord;
	}
	
	public String getWord(){
		return word;
	}
	
	public String getDescr(){
		return descr;
	}
	
	public Integer getId(){
		return id;
	}
	
	
	public Integer getDirection(){
		return direction;
	}
}
