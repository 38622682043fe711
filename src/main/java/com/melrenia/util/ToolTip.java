/*
 * Static helpers for trimming strings by display width or by bytes, sorting names into Korean
 * initial-consonant buckets, splitting file paths and guessing MIME types, parsing numbers with
 * fallbacks, and dumping debug output. Most methods stand alone; getMimeType uses
 * getFileExtention, checkEmail uses EMAIL_ADDRESS_PATTERN, and the short parse overloads pass a
 * default of 0 to the longer ones. logS and debugCursor hand a phone number and the message to
 * DebugMsgSender only while NeMoimActivity.getInstance() is non-null; otherwise nothing is sent.
 */
package com.melrenia.util;

import android.database.Cursor;
import android.webkit.MimeTypeMap;

import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.protocol.DebugMsgSender;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ToolTip {
	/**
	 * Allows a local part of 1 to 256 letters, digits or + . _ % -, then @, then a label starting
	 * with a letter or digit of up to 65 characters, then one or more dot-led labels of up to 26
	 * characters each.
	 */
	public static final Pattern EMAIL_ADDRESS_PATTERN = Pattern
	.compile(
	        "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
	                "\\@" +
	                "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
	                "(" +
	                "\\." +
	                "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
	                ")+"
	);

    /**
     * Lowercase hexadecimal digit characters, indexed by nibble value 0 to 15.
     */
    private static char[] hex_table = {
        '0', '1', '2', '3', '4', '5', '6', '7',
        '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    /**
     * Cuts the string to a display width of about limit, where characters
     * below 256 count as 1 and all others as 2.
     */
    public static String cutToWidth(String str, int limit, boolean bDot) {
    	// A null string or a limit under 4 comes back unchanged, with no dots added.
    	if (str == null || limit < 4) return str;

    	int j=0,k=0;
    	int len = str.length();

    	// j counts the characters taken and k their width; the loop stops once k reaches limit.
    	// For "ab가나" with limit 4, the widths are 1, 2 and then 4 after 가, so j ends at 3.
    	while(j < len) {
    	   if(k >= limit) break;
    	   if(str.charAt(j++) < 256) {
    	     k++;
    	   } else {
    	     k+=2;
    	   }
    	}

    	// In that example k equals limit, so the result is "ab가" plus "..". For "abc가나" with limit
    	// 4, 가 pushes k to 5, so the next branch drops it and gives "abc..". When j reaches len,
    	// the string is returned without dots.
    	if (j < len && limit >= k) {
    		str = str.substring(0, j) + (bDot ? ".." : "");
    	} else if (j < len && limit < k) {
    		str = str.substring(0, j-1) + (bDot ? ".." : "");
    	}

    	return str;
    }

    /**
     * Cuts the string to cutByte bytes of the default charset; if that gives
     * an empty string, one byte less is tried.
     */
    public static String cutToBytes(String origin, int cutByte) {
    	// The do/while(false) is a block that each break leaves early. Null, empty, or a byte
    	// length within cutByte returns the string unchanged. Bytes come from the platform default
    	// charset.
    	String str = origin;

    	do{
    		if (str == null || str.equals("")) break;
    		byte[] b = origin.getBytes();
    		if (b.length < 1) return origin;
    		if (b.length <= cutByte) break;

    		str = new String(b, 0, cutByte);
    		if (str.equals("")) {
    			str = new String(b, 0, cutByte-1);
    		}
    	} while(false);

    	return str;
    }


    public static String getPhoneNum(String num) {
    	// Removes every hyphen and then trims, so " 12-34" becomes "1234"; null gives "".
    	return num != null ? num.replaceAll("-", "").trim() : "";
    }

    public static boolean isMobilePhone(String phone) {
    	// True for any non-null, non-empty string; the content is not checked.
    	return (phone != null && phone.length() > 0);
    }

    /**
     * Each nested level rejects one consonant, either as a compatibility jamo range (ㄱ up to ㄴ) or
     * a syllable range (가 up to 나). Falling out at level n gives n-1, so ㄱ/가 gives 0 through ㅎ/하
     * gives 13, then A-Z 14, a-z 15, anything else 16, and null or empty -1. Comparisons use
     * UTF-16 code-unit order, so 까 falls in the 가 bucket.
     */
    public static int getOrderTag_backup(String name) {
		int order = -1;

		if (name != null && name.length() >= 1) {
			String first = name.substring(0,1);
			if ((first.compareTo("ㄱ") < 0 || first.compareTo("ㄴ") >= 0)
				&& (first.compareTo("가") < 0 || first.compareTo("나") >= 0)) {
				if ((first.compareTo("ㄴ") < 0 || first.compareTo("ㄷ") >= 0)
				    && (first.compareTo("나") < 0 || first.compareTo("다") >= 0))
				{
					if ((first.compareTo("ㄷ") < 0 || first.compareTo("ㄹ") >= 0)
					    && (first.compareTo("다") < 0 || first.compareTo("라") >= 0))
					{
						if ((first.compareTo("ㄹ") < 0 || first.compareTo("ㅁ") >= 0)
								&& (first.compareTo("라") < 0 || first.compareTo("마") >= 0))
						{
							if ((first.compareTo("ㅁ") < 0 || first.compareTo("ㅂ") >= 0)
							    && (first.compareTo("마") < 0 || first.compareTo("바") >= 0))
							{
								if ((first.compareTo("ㅂ") < 0 || first.compareTo("ㅅ") >= 0)
									&& (first.compareTo("바") < 0 || first.compareTo("사") >= 0))
								{
									if ((first.compareTo("ㅅ") < 0 || first.compareTo("ㅇ") >= 0)
										&& (first.compareTo("사") < 0 || first.compareTo("아") >= 0))
									{
										if ((first.compareTo("ㅇ") < 0 || first.compareTo("ㅈ") >= 0)
											&& (first.compareTo("아") < 0 || first.compareTo("자") >= 0))
										{
											if ((first.compareTo("ㅈ") < 0 || first.compareTo("ㅊ") >= 0)
												&& (first.compareTo("자") < 0 || first.compareTo("차") >= 0))
											{
												if ((first.compareTo("ㅊ") < 0 || first.compareTo("ㅋ") >= 0)
													&& (first.compareTo("차") < 0 || first.compareTo("카") >= 0))
												{
													if ((first.compareTo("ㅋ") < 0 || first.compareTo("ㅌ") >= 0)
														&& (first.compareTo("카") < 0 || first.compareTo("타") >= 0))
													{
														if ((first.compareTo("ㅌ") < 0 || first.compareTo("ㅍ") >= 0)
															&& (first.compareTo("타") < 0 || first.compareTo("파") >= 0))
														{
															if ((first.compareTo("ㅍ") < 0 || first.compareTo("ㅎ") >= 0)
																&& (first.compareTo("파") < 0 || first.compareTo("하") >= 0))
															{
																if ((first.compareTo("ㅎ") < 0 || first.compareTo("가") >= 0)
																&& (first.compareTo("하") < 0 || first.compareTo("힣") > 0))
																{
																		if ((first.compareTo("A") >= 0 && first.compareTo("Z") <= 0)) {
																			order = 14;
																		} else if ((first.compareTo("a") >= 0 && first.compareTo("z") <= 0)) {
																			order = 15;
																		} else {
																			order = 16;
																		}
																} else {
																	order = 13;
																}
															} else {
																order = 12;
															}
														} else {
															order = 11;
														}
													} else {
														order = 10;
													}
												} else {
													order = 9;
												}
											} else {
												order = 8;
											}
										} else {
											order = 7;
										}
									} else {
										order = 6;
									}
								} else {
									order = 5;
								}
								} else {
									order = 4;
								}
							} else {
								order = 3;
							}
					    } else {
					    order = 2;
					    }
				    } else {
				    order = 1;
				    }

			} else {
			order = 0;
			}
		}
		return order;
    }

    /**
     * Uses the same consonant ranges as getOrderTag_backup, numbered 4 (ㄱ/가) to 17 (ㅎ/하), with
     * digits 0, other characters 1, A-Z 2, a-z 3, and null or empty -1. Digits therefore sort
     * first and Hangul last. For example, "김" gives 4 and "7up" gives 0.
     */
    public static int getOrderTag(String name) {
		int order = -1;

		if (name != null && name.length() >= 1) {
			String first = name.substring(0,1);
			if ((first.compareTo("ㄱ") >= 0 && first.compareTo("ㄴ") < 0)
				|| (first.compareTo("가") >= 0 && first.compareTo("나") < 0)) {
				order = 4;
			} else if ((first.compareTo("ㄴ") >= 0 && first.compareTo("ㄷ") < 0)
				|| (first.compareTo("나") >= 0 && first.compareTo("다") < 0))
			{
				order = 5;
			} else if ((first.compareTo("ㄷ") >= 0 && first.compareTo("ㄹ") < 0)
				||(first.compareTo("다") >= 0 && first.compareTo("라") < 0))
			{
				order = 6;
			} else if ((first.compareTo("ㄹ") >= 0 && first.compareTo("ㅁ") < 0)
				|| (first.compareTo("라") >= 0 && first.compareTo("마") < 0))
			{
				order = 7;
			} else if ((first.compareTo("ㅁ") >= 0 && first.compareTo("ㅂ") < 0)
				||(first.compareTo("마") >= 0 && first.compareTo("바") < 0))
			{
				order = 8;
			} else if ((first.compareTo("ㅂ") >= 0 && first.compareTo("ㅅ") < 0)
				||(first.compareTo("바") >= 0 && first.compareTo("사") < 0))
			{
				order = 9;
			} else if ((first.compareTo("ㅅ") >= 0 && first.compareTo("ㅇ") < 0)
				||(first.compareTo("사") >= 0 && first.compareTo("아") < 0))
			{
				order = 10;
			} else if ((first.compareTo("ㅇ") >= 0 && first.compareTo("ㅈ") < 0)
				||(first.compareTo("아") >= 0 && first.compareTo("자") < 0))
			{
				order = 11;
			} else if ((first.compareTo("ㅈ") >= 0 && first.compareTo("ㅊ") < 0)
				||(first.compareTo("자") >= 0 && first.compareTo("차") < 0))
			{
				order = 12;
			} else if ((first.compareTo("ㅊ") >= 0 && first.compareTo("ㅋ") < 0)
				||(first.compareTo("차") >= 0 && first.compareTo("카") < 0))
			{
				order = 13;
			} else if ((first.compareTo("ㅋ") >= 0 && first.compareTo("ㅌ") < 0)
				||(first.compareTo("카") >= 0 && first.compareTo("타") < 0))
			{
				order = 14;
			} else if ((first.compareTo("ㅌ") >= 0 && first.compareTo("ㅍ") < 0)
				||(first.compareTo("타") >= 0 && first.compareTo("파") < 0))
			{
				order = 15;
			} else if ((first.compareTo("ㅍ") >= 0 && first.compareTo("ㅎ") < 0)
				||(first.compareTo("파") >= 0 && first.compareTo("하") < 0))
			{
				order = 16;
			} else if ((first.compareTo("ㅎ") >= 0 && first.compareTo("가") < 0)
				||(first.compareTo("하") >= 0 && first.compareTo("힣") <= 0))
			{
				order = 17;
			} else if ((first.compareTo("A") >= 0 && first.compareTo("Z") <= 0)) {
				order = 2;
			} else if ((first.compareTo("a") >= 0 && first.compareTo("z") <= 0)) {
				order = 3;
			} else if ((first.compareTo("0") >= 0) && (first.compareTo("9") <= 0)) {
				order = 0;
			} else {
				order = 1;
			}
		}
		return order;
    }

    public static String getFileExtention(String fileName) {
    	// li > 0 makes a leading dot count as no extension, so ".bashrc" gives "" while "a.tar.gz"
    	// gives "gz". A null name throws NullPointerException.
    	int li = fileName.lastIndexOf(".");
    	return (li > 0) ? fileName.substring(li+1 , fileName.length()) : "";
    }

    public static String getFilePrefix(String fileName) {
    	// Follows the same rule as getFileExtention: "a.tar.gz" gives "a.tar" and ".bashrc" is
    	// returned whole.
    	int li = fileName.lastIndexOf(".");
    	return (li > 0) ?
    			fileName.substring(0, li)
    			: fileName;
    }

    public static String getFileName(String filePath) {
	    String fileName = "";
	    // With no "/", idx is -1 and the whole path is taken. The bytes are re-decoded as UTF-8,
	    // and any exception yields "".
	    int idx = filePath.lastIndexOf("/");
	    try {
	    	fileName = new String(filePath.substring(idx+1).getBytes(), "UTF8");
	    } catch(Exception e) {}

	    return fileName;
    }

    public static String getLastDirName(String filePath) {
	    String dirName = "";
	    int idx = filePath.lastIndexOf(File.separator);
	    // For "/sd/pics/x.jpg", idx is 8 and a backward search from 6 finds 3, giving "pics". For
	    // "pics/x.jpg", idxP is -1 and the start is 0. With no separator at all, substring throws
	    // and "" is returned.
	    int idxP = filePath.lastIndexOf(File.separator, idx-2);
	    try {
	    	dirName = new String(filePath.substring(idxP+1, idx).getBytes(), "UTF8");
	    } catch(Exception e) {}

	    return dirName;
    }

    public static String getMimeType(String url) {
        if (url == null) {
            return "application/*";
        }
        String type = null;
        try{
            type = URLConnection.guessContentTypeFromName(url);
        }catch(Exception e){
            e.printStackTrace();
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            if (extension != null) {
            	MimeTypeMap mime = MimeTypeMap.getSingleton();
                type = mime.getMimeTypeFromExtension(url);
            }
        }

        if (type == null) {
        	String ext = getFileExtention(url);
        	if (ext != null) {
        		type = ext + "/*";
        	} else {
        		type = "application/*";
        	}
        }

        return type;
    }

	public static boolean checkEmail(String email) {
		// matches() requires the whole string to fit the pattern, and a null email throws
		// NullPointerException.
		return ToolTip.EMAIL_ADDRESS_PATTERN.matcher(email).matches();
	}

	public static void logS(String msg){
		// When no activity instance exists, the message is dropped without any output.
		if (NeMoimActivity.getInstance() != null) {
			new DebugMsgSender(NeMoimActivity.getInstance()).execute(
				new String[]{
					NMConfiguration.getInstance(null).getPhoneNum(),
					msg});
		}
	}
	public static void debugCursor(Cursor c) {
		// Runs the dump with no table header and with server reporting on.
		debugCursor(null, c, true);
	}

	/**
	 * Moves the cursor to the first row and then past the last one, so the caller's cursor
	 * position is not kept. A cell that fails to read is logged to stderr and shown as "err" while
	 * the row continues.
	 */
	public static void debugCursor(String table, Cursor c, boolean bReportServer) {
		StringBuilder sb = new StringBuilder();

		int i, j, fc;

		if (table != null) {
			sb.append("\n+++++++++++++++++++++++++++++++++++++++++++++++++++++\n");
			sb.append("\n" + table);
		}
		sb.append("\n+++++++++++++++++++++++++++++++++++++++++++++++++++++\n");
		// A null or empty cursor produces only the header and closing banner lines.
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			fc = c.getColumnCount();
			for(j=0;j<fc;j++) sb.append(c.getColumnName(j)+" ");
			sb.append("\n-----------------------------------------------------\n");
			while(!c.isAfterLast()) {
				for(i=0;i<fc;i++) {
					try {
						if (!c.isNull(i)) {
							sb.append(c.getString(i)+" ");
						} else {
							sb.append("null ");
						}
					} catch (Exception e) {
						System.err.println("ToolTip.debugCursor Err:" + e.toString());
						sb.append("err ");
					}
				}
				sb.append("\n");
				c.moveToNext();
			}
		}
		sb.append("+++++++++++++++++++++++++++++++++++++++++++++++++++++\n");

		String dbMsg = sb.toString();

		// The dump always goes to stdout; it is sent to the server only when bReportServer is set
		// and an activity exists.
		System.out.println(dbMsg);

		if (bReportServer && NeMoimActivity.getInstance() != null) {
			new DebugMsgSender(NeMoimActivity.getInstance()).execute(new String[] {
				NMConfiguration.getInstance(null).getPhoneNum(), dbMsg});
		}
	}

	public static double getDoubleValue(String v) {
		// Null input (through trim), blank input or unparsable input all give 0, so a real 0
		// cannot be told apart from a failure.
		double lv = 0;
		try {
			lv = Double.parseDouble(v.trim());
		} catch (Exception e) {
		}
		return lv;
	}

	public static long getLongValue(String v, int radix, long defV) {
		// For example, ("ff", 16, -1) gives 255, while ("zz", 16, -1) or a null string gives -1.
		long lv = defV;
		if (v != null) {
			try {
				lv = Long.parseLong(v.trim(), radix);
			} catch (Exception e) {
			}
		}
		return lv;
	}

	public static long getLongValue(String v, long defV) {
		long lv = defV;
		if (v != null) {
			try {
				lv = Long.parseLong(v.trim());
			} catch (Exception e) {
			}
		}
		return lv;
	}

	public static long getLongValue(String v) {
		return getLongValue(v, 0);
	}

	public static int getIntValue(String v, int defV) {
		int lv = defV;
		if (v != null) {
			try {
				lv = Integer.parseInt(v.trim());
			} catch (Exception e) {
			}
		}
		return lv;
	}

	public static int getIntValue(String v) {
		return getIntValue(v, 0);
	}

	public static String getStrValue(String[] arr, int index, String defv) {
		// Returns defv when arr is null or too short; a negative index still throws.
		return ((arr != null && arr.length > index) ? arr[index] : defv);
	}

	public static List uniqueList(List items) {
        // Keeps the first occurrence of each element in the original order, compared with equals.
        // The contains scan makes this quadratic in list size, and a null input gives an empty
        // list.
        List uniqueItems = new ArrayList();
        if (items != null) {
	        for (int i = 0; i < items.size(); i++) {
	            if (!uniqueItems.contains(items.get(i)))
	                uniqueItems.add(items.get(i));
	        }
        }
        return uniqueItems;
    }

	public static <T> T[] clone(T[] array) {
        // array.clone() copies only the array, so both arrays share the same element objects.
        return (array == null) ? null : array.clone();
    }
}
