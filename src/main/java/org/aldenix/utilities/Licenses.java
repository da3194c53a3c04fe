/*
 * Supplies the program's license and notice text for display.
 */
package org.aldenix.utilities;

/**
 * Provides information strings about the license.
 */

public class Licenses {
	/**
	 * Returns one string joined from constant lines, so every call gives the same text.
	 */
	public static String getLicense(){
		String str;
	str = "AldeNix (OFS), Copyright (C) 2012 Alex Sample                          \n"+
"AldeNix comes with ABSOLUTELY NO WARRANTY; for details see license.txt \n"+
"This is free software, and you are welcome to redistribute it                \n"+
"under certain conditions; for details see license.txt.                       \n"+
"                                                                             \n"+
"OFS uses Db4o under the GNU GPL license.  http://http://www.db4o.com/        \n"+
"OFS uses JCalendar under the GNU LGPL http://www.toedter.com/en/jcalendar/   \n"+
"OFS uses BouncyCastle http://www.bouncycastle.org/licence.html               \n"+
"OFS uses Miglayout under the GNU GPL http://www.miglayout.com/               \n"+
"                                                                             \n"+
"Copyright (c) 2000 - 2011 The Legion Of The Bouncy Castle                    \n"+
"(http://www.bouncycastle.org)                                                \n"+
"                                                                             \n"+
"Permission is hereby granted, free of charge, to any person                  \n"+
"obtaining a copy of this software and associated documentation               \n"+
"files (the \"Software\"), to deal in the Software without restriction,         \n"+
"including without limitation the rights to use, copy, modify,                \n"+
"merge, publish, distribute, sublicense, and/or sell copies of the            \n"+
"Software, and to permit persons to whom the Software is furnished            \n"+
"to do so, subject to the following conditions:                               \n"+
"                                                                             \n"+
"The above copyright notice and this permission notice shall be               \n"+
"included in all copies or substantial portions of the Software.              \n"+
"                                                                             \n"+
"THE SOFTWARE IS PROVIDED \"AS IS\", WITHOUT WARRANTY OF ANY KIND,              \n"+
"EXPRESS OR IMPLIED, INCLUDING BUT NOT LIMITED TO THE WARRANTIES              \n"+
"OF MERCHANTABILITY, FITNESS FOR A PARTICULAR PURPOSE AND                     \n"+
"NONINFRINGEMENT. IN NO EVENT SHALL THE AUTHORS OR COPYRIGHT HOLDERS          \n"+
"BE LIABLE FOR ANY CLAIM, DAMAGES OR OTHER LIABILITY, WHETHER IN              \n"+
"AN ACTION OF CONTRACT, TORT OR OTHERWISE, ARISING FROM, OUT OF OR            \n"+
"IN CONNECTION WITH THE SOFTWARE OR THE USE OR OTHER DEALINGS IN              \n"+
"THE SOFTWARE.                                                                ";
		return str;
	}
}
