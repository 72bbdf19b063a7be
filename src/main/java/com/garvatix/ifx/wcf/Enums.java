/*
 * Groups the enumerations used by the generated service types, each mapping the literal text found
 * in XML to a constant. Every constant's code equals its declaration position, so getCode matches
 * ordinal(). Every fromString compares case-sensitively, returns null for text it does not know
 * and throws NullPointerException when given null. UR and CharactersType keep a separate xmlValue
 * and override toString because their literals are not legal Java identifiers.
 */
package com.garvatix.ifx.wcf;

class Enums {
	/**
	 * Direction is public, unlike the other enums here, so it can be used outside this package.
	 */
	public enum Direction
	{
		Newer(0),
		Older(1);
		private final int code;
		private Direction(int code) {
			this.code = code;          
		}
		public int getCode()
		{
			return code;
		}
		/**
		 * Matches constant names exactly: "newer" returns null, not Newer.
		 */
		public static Direction fromString(String value){
			if (value.equals("Newer"))
			{
				return Newer;
			}
			if (value.equals("Older"))
			{
				return Older;
			}
			return null;
		} 
	};
	enum TY
	{
		story(0),
		alert(1),
		both(2);
		private final int code;
		private TY(int code) {
			this.code = code;          
		}
		public int getCode()
		{
			return code;
		}
		public static TY fromString(String value){
			if (value.equals("story"))
			{
				return story;
			}
			if (value.equals("alert"))
			{
				return alert;
			}
			if (value.equals("both"))
			{
				return both;
			}
			return null;
		} 
	};
	/**
	 * Constant names carry a leading underscore because an identifier cannot begin with a digit;
	 * the digit text lives in xmlValue.
	 */
	enum UR
	{
		_1(0,"1"),
		_2(1,"2"),
		_3(2,"3"),
		_4(3,"4"),
		_5(4,"5");
		private final int code;
		private final String xmlValue;
		private UR(int code, String xmlValue) {
			this.code = code;          
			this.xmlValue = xmlValue;          
		}
		public int getCode()
		{
			return code;
		}
		/**
		 * Returning xmlValue lets toString and fromString round-trip: _3.toString() gives "3" and
		 * fromString("3") gives _3, while name() still gives "_3".
		 */
		public String toString()
		{
			return xmlValue;
		}
		public static UR fromString(String value){
			if (value.equals("1"))
			{
				return _1;
			}
			if (value.equals("2"))
			{
				return _2;
			}
			if (value.equals("3"))
			{
				return _3;
			}
			if (value.equals("4"))
			{
				return _4;
			}
			if (value.equals("5"))
			{
				return _5;
			}
			return null;
		} 
	};
	enum ST
	{
		Usable(0),
		Embargoed(1),
		Withheld(2),
		Canceled(3);
		private final int code;
		private ST(int code) {
			this.code = code;          
		}
		public int getCode()
		{
			return code;
		}
		public static ST fromString(String value){
			if (value.equals("Usable"))
			{
				return Usable;
			}
			if (value.equals("Embargoed"))
			{
				return Embargoed;
			}
			if (value.equals("Withheld"))
			{
				return Withheld;
			}
			if (value.equals("Canceled"))
			{
				return Canceled;
			}
			return null;
		} 
	};
	enum Where
	{
		headline(0),
		body(1),
		both(2);
		private final int code;
		private Where(int code) {
			this.code = code;          
		}
		public int getCode()
		{
			return code;
		}
		public static Where fromString(String value){
			if (value.equals("headline"))
			{
				return headline;
			}
			if (value.equals("body"))
			{
				return body;
			}
			if (value.equals("both"))
			{
				return both;
			}
			return null;
		} 
	};
	/**
	 * Holds a single constant, so fromString accepts only "not".
	 */
	enum Modifier
	{
		not(0);
		private final int code;
		private Modifier(int code) {
			this.code = code;          
		}
		public int getCode()
		{
			return code;
		}
		public static Modifier fromString(String value){
			if (value.equals("not"))
			{
				return not;
			}
			return null;
		} 
	};
	enum CharactersType
	{
		/**
		 * The constant name spells the hyphen of "zh-Hans" as _x002D_ because a hyphen cannot
		 * appear in an identifier; fromString and toString use the hyphenated text.
		 */
		zh_x002D_Hans(0,"zh-Hans");
		private final int code;
		private final String xmlValue;
		private CharactersType(int code, String xmlValue) {
			this.code = code;          
			this.xmlValue = xmlValue;          
		}
		public int getCode()
		{
			return code;
		}
		public String toString()
		{
			return xmlValue;
		}
		public static CharactersType fromString(String value){
			if (value.equals("zh-Hans"))
			{
				return zh_x002D_Hans;
			}
			return null;
		} 
	};
	enum StatusMsg
	{
		ACCESS_DENIED(0),
		INVALID_REQUEST(1),
		OK(2);
		private final int code;
		private StatusMsg(int code) {
			this.code = code;          
		}
		public int getCode()
		{
			return code;
		}
		public static StatusMsg fromString(String value){
			if (value.equals("ACCESS_DENIED"))
			{
				return ACCESS_DENIED;
			}
			if (value.equals("INVALID_REQUEST"))
			{
				return INVALID_REQUEST;
			}
			if (value.equals("OK"))
			{
				return OK;
			}
			return null;
		} 
	};
	enum Warning
	{
		StaleResponse(0),
		FailedRevalidation(1),
		Disconnected(2),
		HeuristicExpiration(3);
		private final int code;
		private Warning(int code) {
			this.code = code;          
		}
		public int getCode()
		{
			return code;
		}
		public static Warning fromString(String value){
			if (value.equals("StaleResponse"))
			{
				return StaleResponse;
			}
			if (value.equals("FailedRevalidation"))
			{
				return FailedRevalidation;
			}
			if (value.equals("Disconnected"))
			{
				return Disconnected;
			}
			if (value.equals("HeuristicExpiration"))
			{
				return HeuristicExpiration;
			}
			return null;
		} 
	};
}
