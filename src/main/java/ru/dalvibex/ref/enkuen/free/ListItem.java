package ru.dalvibex.ref.enkuen.free;

public class ListItem {

	String title;
	String link;
	String key;
	Integer rank;
	Integer icon;
	
	public ListItem(String _title, String _link, String _key, Integer _icon, Integer _rank){
		title = _title;
		link = _link;
		key = _key;
		icon = _icon;
		rank = _rank;
	}
	
	public String getLink(){
		return link;
	}
	
	public String getTitle(){
		return title;
	}
	
	public String getKey(){
		return key;
	}
	
	public Integer getRank(){
		return rank;
	}
	
	
	public Integer getIcon(){
		return icon;
	}
}
