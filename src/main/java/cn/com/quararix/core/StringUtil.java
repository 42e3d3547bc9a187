/*
 * Static string helpers: a blank test that treats whitespace-only as empty, and a join.
 */
package cn.com.quararix.core;

public class StringUtil
{
	private StringUtil()
	{
	}

	public static boolean isNullOrEmpty(String str)
	{
		if (str == null || str.trim().length() <= 0)
		{
			return true;
		}

		return false;
	}

	public static String join(String[] ar, String sep)
	{
		StringBuffer rs = new StringBuffer();
		for (int i = 0; i < ar.length; i++)
		{
			// The separator goes only between elements: {"a","b"} with "," gives "a,b", and an
			// empty array gives "".
			if (i == ar.length - 1)
			{
				rs.append(ar[i]);
			}
			else
			{
				rs.append(ar[i]);
				rs.append(sep);
			}
		}

		return new String(rs);
	}
}
