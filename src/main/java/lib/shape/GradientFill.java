/*
 * Holds a fill that is either a two-colour gradient (type 0, pairColors) or a multi-stop gradient
 * (type 1, stopColors with stopPositions), and builds an Android LinearGradient for it. Both
 * colour sets are kept whatever the type, and serialize and parse write and read both. getShader
 * reuses the last shader while the type and geometry match. The setters, reset, copyFrom and the
 * parse and load methods clear the cached shader, so colours need no place in the cache key.
 */
package lib.shape;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;

public class GradientFill
{
	// 채움정보
	private int type = 0;
	private int[] pairColors = new int[]{Color.WHITE, Color.WHITE};
	/**
	 * Fixed positions for the two-colour case: the start at 0 and the end at 1.
	 */
	private float[] pairStops = new float[]{0, 1};
	private int[] stopColors = new int[]{Color.WHITE, Color.BLACK};
	private float[] stopPositions = new float[]{0, 1};

	// 캐시
	private ShaderKey cacheKey = new ShaderKey();
	/**
	 * Set to null whenever colours, stops or type change through the methods here; getShader then
	 * rebuilds it.
	 */
	private Shader cachedShader = null;

	public GradientFill(){}
	
	public GradientFill(int color1, int color2)
	{
		type = 0;
		pairColors[0] = color1;
		pairColors[1] = color2;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
		this.cachedShader = null;
	}

	public int getStartColor()
	{
		return pairColors[0];
	}

	public void setStartColor(int color)
	{
		pairColors[0] = color;
		this.cachedShader = null;
	}

	public int getEndColor()
	{
		return pairColors[1];
	}

	public void setEndColor(int color)
	{
		pairColors[1] = color;
		this.cachedShader = null;
	}

	public void setColors(int startColor, int endColor)
	{
		pairColors[0] = startColor;
		pairColors[1] = endColor;
		this.cachedShader = null;
	}

	public int[] getStopColors()
	{
		// Returns the held array itself, not a copy.
		return stopColors;
	}

	public float[] getStopPositions()
	{
		return stopPositions;
	}

	public void setStops(int[] colors, float[] positions)
	{
		// Mismatched lengths or fewer than two stops reset the whole fill to its defaults,
		// including the type.
		boolean valid = (colors.length == positions.length) && (colors.length >= 2);
		if(!valid)
		{
			reset();
			return;
		}

		// The arrays are reallocated only when the stop count changes; otherwise the values are
		// copied into the existing arrays.
		if(colors.length != stopColors.length)
		{
			stopColors = new int[colors.length];
			stopPositions = new float[colors.length];
		}

		System.arraycopy(colors, 0, stopColors, 0, colors.length);
		System.arraycopy(positions, 0, stopPositions, 0, positions.length);
		this.cachedShader = null;
	}

	public boolean isTransparent()
	{
		if(this.type == 1)
		{
			for(int color : stopColors)
			{
				// Alpha is the top byte of the ARGB int; a fill is transparent only when every
				// colour of the active type has alpha 0.
				int a = (color >> 24) & 0xFF;
				if(a != 0)
					return false;
			}

			return true;
		}

		int a0 = (pairColors[0] >> 24) & 0xFF;
		int a1 = (pairColors[1] >> 24) & 0xFF;

		return a0 == 0 && a1 == 0;
	}

	public boolean isUniform()
	{
		if(type == 1)
		{
			int c0 = stopColors[0];
			int n = stopColors.length;
			for(int i = 1; i < n; i++)
				if(stopColors[i] != c0)
					return false;
			return true;
		}

		return pairColors[0] == pairColors[1];
	}

	public int getPrimaryColor()
	{
		// Returns the first stop for a multi-stop fill, and the start colour otherwise.
		return type == 1 ? stopColors[0] : pairColors[0];
	}

	public String serialize()
	{
		StringBuilder sb = new StringBuilder();
		// The defaults serialize as type=gd&gd=-1,-1&gm=-1:0.0,-16777216:1.0, with white as -1 and
		// black as -16777216.
		sb.append("type=");
		sb.append(type == 1 ? "gm" : "gd");
		sb.append("&gd=");
		sb.append(pairColors[0]).append(",").append(pairColors[1]);
		sb.append("&gm=");

		int n = stopColors.length;
		for(int i = 0; i < n; i++)
		{
			if(i > 0) sb.append(",");
			sb.append(stopColors[i]);
			sb.append(":").append(stopPositions[i]);
		}

		return sb.toString();
	}

	private void reset()
	{
		this.type = 0;

		pairColors[0] = Color.WHITE;
		pairColors[1] = Color.WHITE;

		if(stopColors.length != 2)
		{
			stopColors = new int[2];
			stopPositions = new float[2];
		}

		stopColors[0] = Color.WHITE;
		stopColors[1] = Color.BLACK;
		stopPositions[0] = 0;
		stopPositions[1] = 1;
		
		this.cachedShader = null;
	}

	public void copyFrom(GradientFill src)
	{
		this.type = src.type;
		pairColors[0] = src.pairColors[0];
		pairColors[1] = src.pairColors[1];

		if(stopColors.length != src.stopColors.length)
		{
			stopColors = new int[src.stopColors.length];
			stopPositions = new float[src.stopPositions.length];
		}

		System.arraycopy(src.stopColors, 0, stopColors, 0, src.stopColors.length);
		System.arraycopy(src.stopPositions, 0, stopPositions, 0, src.stopPositions.length);
		
		this.cachedShader = null;
	}

	public void parse(String s)
	{
		// Starts from the defaults, so keys missing from s keep their default values and the
		// shader cache is cleared.
		reset();

		String[] params = s.split("&");
		for(String param : params)
		{
			param = param.trim();
			if(param.length() <= 0) continue;

			int pos = param.indexOf("=");
			// Parts with no key before the '=' are skipped, and unknown keys are ignored.
			if(pos <= 0) continue;

			String key = param.substring(0, pos).trim();
			String value = param.substring(pos + 1).trim();

			if("type".equals(key))
			{
				if(value.equals("gm"))
				{
					// Any value other than gm means the two-colour type.
					type = 1;
				}
				else
				{
					type = 0;
				}
			}
			else if("gd".equals(key))
			{
				String[] parts = value.split(",");
				// Fewer than two values leave the defaults; a value that fails to parse is printed
				// and that colour keeps its default.
				if(parts.length >= 2)
				{
					try
					{
						pairColors[0] = Integer.parseInt(parts[0]);
					} catch(Throwable e)
					{
						e.printStackTrace();
					}
					try
					{
						pairColors[1] = Integer.parseInt(parts[1]);
					} catch(Throwable e)
					{
						e.printStackTrace();
					}
				}
			}
			else if("gm".equals(key))
			{
				String[] stops = value.split(",");
				int n = stops.length;
				// A single stop is ignored, and the default stops stay.
				if(n >= 2)
				{
					if(stopColors.length != n)
					{
						stopColors = new int[n];
						stopPositions = new float[n];
					}

					for(int i = 0; i < n; i++)
					{
						String stop = stops[i];
						String[] parts = stop.split(":");

						try
						{
							stopColors[i] = Integer.parseInt(parts[0]);
						} catch(Throwable e)
						{
							e.printStackTrace();
							// A missing or bad colour becomes white for the first stop and black
							// for the others; a stop with no ':' throws on parts[1], and its
							// position becomes 0.
							stopColors[i] = (i == 0) ? Color.WHITE : Color.BLACK;
						}

						try
						{
							stopPositions[i] = Float.parseFloat(parts[1]);
						} catch(Throwable e)
						{
							e.printStackTrace();
							stopPositions[i] = 0;
						}
					}
				}
			}
		}
	}

	public void loadOrDefault(String ds, int defaultStart, int defaultEnd)
	{
		if(ds != null && !ds.isEmpty())
		{
			parse(ds);
		}
		else
		{
			// Empty text gives the default fill with the two given colours.
			reset();
			pairColors[0] = defaultStart;
			pairColors[1] = defaultEnd;
		}
	}

	public void loadPair(String ds, String startText, String endText, int defaultColor)
	{
		if(ds != null && !ds.isEmpty())
		{
			parse(ds);
		}
		else
		{
			reset();
			if(startText != null && !startText.isEmpty())
			{
				try
				{
					pairColors[0] = Integer.parseInt(startText);
				} catch(Throwable e)
				{
					pairColors[0] = defaultColor;
				}
			}
			else
			{
				pairColors[0] = defaultColor;
			}

			if(endText != null && !endText.isEmpty())
			{
				try
				{
					pairColors[1] = Integer.parseInt(endText);
				} catch(Throwable e)
				{
					// The end falls back to the start colour, which gives a uniform fill.
					pairColors[1] = pairColors[0];
				}
			}
			else
			{
				pairColors[1] = pairColors[0];
			}
		}
	}

	/**
	 * Like loadPair, but each colour has its own default, and the end never copies the start.
	 */
	public void loadPairWithDefaults(String ds, String startText, String endText, int defaultStart, int defaultEnd)
	{
		if(ds != null && !ds.isEmpty())
		{
			parse(ds);
		}
		else
		{
			reset();
			if(startText != null && !startText.isEmpty())
			{
				try
				{
					pairColors[0] = Integer.parseInt(startText);
				} catch(Throwable e)
				{
					pairColors[0] = defaultStart;
				}
			}
			else
			{
				pairColors[0] = defaultStart;
			}

			if(endText != null && !endText.isEmpty())
			{
				try
				{
					pairColors[1] = Integer.parseInt(endText);
				} catch(Throwable e)
				{
					pairColors[1] = defaultEnd;
				}
			}
			else
			{
				pairColors[1] = defaultEnd;
			}
		}
	}
	
	/**
	 * Type and geometry of the last built shader.
	 */
	private static class ShaderKey
	{
		int type;
		float x;
		float y;
		float width;
		float height;
		float angle;
	}
	
	public Shader getShader(float x, float y, float width, float height, int angle)
	{
		// Colours are not part of the key because every colour change sets cachedShader to null.
		if ((cachedShader != null)
			&& (cacheKey.type == this.type)
			&& (cacheKey.x == x)
			&& (cacheKey.y == y)
			&& (cacheKey.width == width)
			&& (cacheKey.height == height)
			&& (cacheKey.angle == angle))
		{
			return cachedShader;
		}

		if (this.type == 1)
			cachedShader = createLinearGradient(x, y, width, height, angle, stopColors, stopPositions);
		else
			cachedShader = createLinearGradient(x, y, width, height, angle, pairColors, pairStops);

		cacheKey.type = this.type;
		cacheKey.x = x;
		cacheKey.y = y;
		cacheKey.width = width;
		cacheKey.height = height;
		cacheKey.angle = angle;

		return cachedShader;
	}
	
	// 경사방향(angle)이 적용된 LinearGradient작도기
	private static LinearGradient createLinearGradient(float x0, float y0,
													  float width, float height, int angle, int[] colors, float[] positions)
	{
        // cx and cy are half the size, measured from the rect's origin; x0 and y0 are reused below
        // as local offsets, while x0f and y0f keep the origin that is added back at the end.
        float cx = width / 2.0f, cy = height / 2.0f;
        float x0f = x0, x1f = width, y0f = y0, y1f = height;

		// 두 1차방정식의 사귐점을 구한다.
		boolean rev = false;
		// Angles over 180 use the line for angle-180 with its ends swapped, so 360 gives the same
		// result as 0.
		if (angle > 180)
		{
			angle -= 180;
			rev = true;
		}
		
		if (angle < 90)
		{
			// Under 90, when the line meets the top and bottom edges it runs from bottom to top:
			// with width 200, height 100 and angle 45, val = 50 and the ends are (50,100) and
			// (150,0).
			float val = (float)Math.tan(Math.PI * angle / 180) * cy;
			if (val < cx)
			{
				x0 = cx - val;
                x1f = cx + val;
                y0 = height;
                y1f = 0;
			}
			else
			{
				// Otherwise the line meets the left and right edges: angle 80 gives val = tan 10°
				// * 100, about 17.6, and ends at (0,67.6) and (200,32.4).
				val = (float)Math.tan(Math.PI * (90 - angle) / 180) * cx;
                x0 = 0;
                y0 = cy + val;
                y1f = cy - val;
			}
		}
		else if (angle == 90)
		{
            // At exactly 90 the line runs left to right through the middle.
            x0 = 0;
            y0 = cy;
            y1f = cy;
		}
		else
		{
			// Between 90 and 180 the mirrored cases apply and the line runs downward: 180 gives
			// val 0 and a line from (cx,0) to (cx,height).
			float val = (float)Math.tan(Math.PI * (180 - angle) / 180) * cy;
			if (val < cx)
			{
                x0 = cx - val;
                x1f = cx + val;
                y0 = 0;
			}
			else
			{
				val = (float)Math.tan(Math.PI * (angle - 90) / 180) * cx;
                x0 = 0;
                y0 = cy - val;
                y1f = cy + val;
			}
		}
		
		if (rev)
		{
			float t = y0;
            y0 = y1f;
            y1f = t;
			t = x0;
            x0 = x1f;
            x1f = t;
        }
		
		// Colours beyond the two ends are clamped.
		return new LinearGradient(x0f + x0, y0f + y0, x0f + x1f, y0f + y1f, 
				colors, positions, Shader.TileMode.CLAMP);
	}
}
