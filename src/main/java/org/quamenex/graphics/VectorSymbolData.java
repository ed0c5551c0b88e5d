package org.quamenex.graphics;

/**
 * The VSS vector font: the glyphs of '!' to '~', each a run of polylines
 * (0xC1, byte count, then x and y as 2-byte values in 0..80 x 0..110, y
 * upwards) ended by 0xFF.
 */
public final class VectorSymbolData
{
	/**
	 * Glyph strokes of '!' to '`' and '{' to '~' (small letters use the
	 * capitals'): polylines apart by a space, each point a hex digit of x and
	 * one of y, in tens of font units.
	 */
	private static final String[] GLYPHS = {
		"4a44 4342", "3a38 5a58", "3a32 5a52 1878 1474", "791916767313 4b41",
		"127a 1a2a29191a 6373726263", "7227293a49481413222475", "4a48", "5a383452",
		"3a585432", "4844 2864 2468", "4844 2666", "4331", "2666", "4342", "127a",
		"1a7a72121a 127a", "394a42 2262", "192a6a79771272", "1a7a7212 2676", "626a1474",
		"7a1a16767212", "7a1a12727616", "1a7a32", "1a7a72121a 1676", "76161a7a7212",
		"4746 4342", "4746 4331", "692663", "2767 2565", "296623", "192a6a79774644 4342",
		"54573734747a1a1272", "124a72 2565", "121a6a79776616 6675736212", "7a1a1272",
		"121a5a78745212", "7a1a1272 1656", "7a1a12 1656", "7a1a12727646", "121a 727a 1676",
		"2a6a 2262 4a42", "7a721214", "121a 7a1672", "1a1272", "121a467a72", "121a727a",
		"1a7a72121a", "121a7a7616", "1a7a72121a 4472", "121a7a7616 4672",
		"796a2a191726667573622213", "1a7a 4a42", "1a12727a", "1a427a", "1a2246627a",
		"1a72 127a", "1a467a 4642", "1a7a1272", "5a3a3252", "1a72", "3a5a5232", "284a68",
		"1171", "3a49", "5a4a39372635334252", "4b41", "3a4a59576655534232", "162737556576" };

	/** The font's data, as GraphicsPlane reads it. */
	public static final char[] vss_data;

	static
	{
		final StringBuilder data = new StringBuilder();
		for (int code = '!'; code <= '~'; code++)
		{
			// Small letters reuse the capitals and the table has none of its own, so '{' to '~'
			// shift down 26. For example, 'b' gives 33, as 'B' does, and '{' gives 64.
			final int glyph = code >= 'a' && code <= 'z' ? code - 'a' + 'A' - 0x21
					: code > 'z' ? code - 0x21 - 26 : code - 0x21;
			for (String line : GLYPHS[glyph].split(" "))
			{
				// Each hex digit becomes two chars, so a point of two digits takes four bytes.
				// "4a44" counts 8 and gives x,y = 40,100, then 40,40.
				data.append((char) 0xC1).append((char) (line.length() * 2));
				for (int i = 0; i < line.length(); i++)
				{
					data.append((char) 0).append((char) (Character.digit(line.charAt(i), 16) * 10));
				}
			}
			// Glyphs follow in character order from '!', each ended by 0xFF.
			data.append('\u00ff');
		}
		vss_data = data.toString().toCharArray();
	}

	private VectorSymbolData()
	{
	}
}
