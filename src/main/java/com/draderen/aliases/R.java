package com.draderen.aliases;

public class R {

	public static final class id{
		public static int inputbox = 2131558555;
		public static int editText = 2131558556;
	}

	public static final class layout{
		public static int inputbox = 2130903080;
	}

	public static final class drawable{
		public static int close = 2130837583;
	}

}
