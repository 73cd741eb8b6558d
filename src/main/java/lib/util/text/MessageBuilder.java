/*
 * Fills a template by replacing each {#name#} placeholder with the value stored under that name,
 * optionally cut to a character range written as {#name[start,end]#}. Values collect in one map
 * through set, putAll and their alias methods, and render can be called any number of times
 * without changing them.
 */
package lib.util.text;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageBuilder
{
	public MessageBuilder(String template)
	{
		this.template = template;
		// Group 1 is the name, taken lazily up to the optional ranges; when several [start,end]
		// groups follow, groups 3 and 4 hold the last one.
		pattern = Pattern.compile("\\{\\#(.+?)(\\[(\\d+)\\,(\\d+)\\])*\\#\\}");
	}

	private final HashMap<String,String> values = new HashMap<String,String>();
	private final String template;
	private final Pattern pattern;

	/**
	 * 매개변수를 설정한다.
	 * @param key : 매개변수명
	 * @param value : 값
	 */
	public void set(String key, String value)
	{
		values.put(key, value);
	}

	/**
	 * Map의 키값들로 매개변수명을 가정하고 일괄적으로 값을 설정한다.
	 */
	public void putAll(Map<String, String> values)
	{
		if (values != null)
			this.values.putAll(values);
	}

	// The names callers use for set, putAll and render.
	public void put(String key, String value) { set(key, value); }
	public void setParam(String key, String value) { set(key, value); }
	public void add(String key, String value) { set(key, value); }
	public void setArgument(String key, String value) { set(key, value); }
	public void setParameter(String key, String value) { set(key, value); }
	public void setValues(Map<String, String> values) { putAll(values); }
	public String build() { return render(); }
	public String format() { return render(); }

	/**
	 * 템플릿(삽입자료 포함)을 렌더링하여 문자열을 생성한다.
	 * @return 렌더링된 문자열
	 */
	public String render()
	{
		Matcher m = pattern.matcher(template);
		StringBuilder sb = new StringBuilder();
		int last = 0;
		while (m.find())
		{
			String key = m.group(1);
			String value = values.get(key);
			sb.append(template.substring(last, m.start()));
			// A placeholder with no value is dropped from the output.
			if (value != null)
			{
				String stime = m.group(3);
				String etime = m.group(4);
				if (stime != null && etime != null)
				{
					int length = value.length();
					int stimen = 0;
					int etimen = 0;
					try { stimen = Integer.parseInt(stime); } catch (Exception ex) { ex.printStackTrace(); }
					try { etimen = Integer.parseInt(etime); } catch (Exception ex) { ex.printStackTrace(); }
					// Both ends are clamped to the value, the end is raised to the start and then
					// made inclusive: with "abcdef", [1,3] gives "bcd", [4,99] gives "ef" and
					// [5,2] gives "f".
					stimen = Math.min(Math.max(stimen, 0), length);
					etimen = Math.min(Math.max(etimen, 0), length);
					if (etimen < stimen)
						etimen = stimen;
					if (etimen < length)
						etimen++;
					value = value.substring(stimen, etimen);
				}
				sb.append(value);
			}
			last = m.end();
		}
		sb.append(template.substring(last, template.length()));
		return sb.toString();
	}
}
