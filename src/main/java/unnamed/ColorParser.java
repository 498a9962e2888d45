/*
 * Turns a color string into a packed 0xRRGGBB int through parseColor, the only public entry. The
 * input is trimmed and then split on its first character: a leading '#' sends the rest to a
 * hexadecimal parse, and anything else goes to namedColor, a case-insensitive lookup in a fixed
 * chain of color names. Both paths use the same layout, so "#ff0000", "#f00" and "red" all give
 * 16711680. The class keeps no state and cannot be instantiated, so calls may come in any order.
 */
package unnamed;

public class ColorParser {
   /**
    * Blocks instantiation, since every member here is static.
    */
   private ColorParser() {
   }

   /**
    * Returns the color for one string. Bad input is not given a default value; it surfaces as an
    * exception from the string or parsing calls, except that an unknown name quietly yields 0. A
    * null argument throws NullPointerException at the trim call.
    */
   public static int parseColor(String text) {
      // Trimming first lets " #fff " and " red " parse the same as they would without the spaces.
      String trimmed = text.trim();
     int color;
      // After trimming, an empty or all-blank string has no character 0, so charAt throws
      // StringIndexOutOfBoundsException before either branch runs.
      if (trimmed.charAt(0) == '#') {
         // Digits are read as a plain number, except that each digit of a three-digit short
         // form is doubled, so "#fff" yields white. Values above 0x7FFFFFFF, such as
         // "#FF000000", throw NumberFormatException, and a leading minus parses as negative.
         String digits = trimmed.substring(1);
         // Only exactly three digits are doubled. Other lengths parse as written, so "#12" gives
         // 0x12 = 18 and "#abcd" gives 0xABCD, while a lone "#" leaves an empty string that
         // parseInt rejects with NumberFormatException.
         if (digits.length() == 3) {
            // Builds the doubled form by appending each digit twice: "#abc" becomes "aabbcc",
            // which parses to 0xAABBCC = 11189196.
            digits = new StringBuffer().append(digits.charAt(0)).append(digits.charAt(0)).append(digits.charAt(1))
                  .append(digits.charAt(1)).append(digits.charAt(2)).append(digits.charAt(2)).toString();
         }
         // Radix 16 accepts upper and lower case letters alike. Any non-hex character, such as the
         // inner space in "#ff 00", throws NumberFormatException, because trim removes only outer
         // whitespace.
         color = Integer.parseInt(digits, 16);
      } else {
         // Any text not starting with '#' is treated as a name, so forms such as "0xff0000" or
         // "rgb(255,0,0)" match nothing and return 0.
         color = namedColor(trimmed);
      }

      return color;
   }

   /**
    * Maps a color name to its packed 0xRRGGBB value, using the same layout as the hex path: "red"
    * gives 16711680 = 0xFF0000, equal to parseColor("#f00"). Names not in the chain return 0, the
    * same value as "black", so a caller cannot tell an unknown name from black by the result
    * alone.
    */
   private static int namedColor(String name) {
     // Lowercasing lets "Red" and "RED" match, since every key below is written in lower case.
     String key = name.trim().toLowerCase();
      // Stays 0 when no branch matches, which is the value returned for unknown names.
      int i = 0;
      // Each key appears once, so the order of this chain changes only how many comparisons a
      // lookup costs, not its result; names listed first are found soonest.
      if ("aliceblue".equals(key)) {
         i = 15792383;
      } else if ("antiquewhite".equals(key)) {
         i = 16444375;
      } else if ("aqua".equals(key)) {
         // Same value as "cyan" further down; the two names share one color.
         i = 65535;
      } else if ("aquamarine".equals(key)) {
         i = 8388564;
      } else if ("azure".equals(key)) {
         i = 15794175;
      } else if ("beige".equals(key)) {
         i = 16119260;
      } else if ("bisque".equals(key)) {
         i = 16770244;
      } else if ("black".equals(key)) {
         // Black is 0, which is also what an unmatched name returns.
         i = 0;
      } else if ("blanchedalmond".equals(key)) {
         i = 16772045;
      } else if ("blue".equals(key)) {
         // Blue occupies the low byte: 255 = 0x0000FF.
         i = 255;
      } else if ("blueviolet".equals(key)) {
         i = 9055202;
      } else if ("brown".equals(key)) {
         i = 10824234;
      } else if ("burlywood".equals(key)) {
         i = 14596231;
      } else if ("cadetblue".equals(key)) {
         i = 6266528;
      } else if ("chartreuse".equals(key)) {
         i = 8388352;
      } else if ("chocolate".equals(key)) {
         i = 13789470;
      } else if ("coral".equals(key)) {
         i = 16744272;
      } else if ("cornflowerblue".equals(key)) {
         i = 6591981;
      } else if ("cornsilk".equals(key)) {
         i = 16775388;
      } else if ("crimson".equals(key)) {
         i = 14423100;
      } else if ("cyan".equals(key)) {
         i = 65535;
      } else if ("darkblue".equals(key)) {
         i = 139;
      } else if ("darkcyan".equals(key)) {
         i = 35723;
      } else if ("darkgoldenrod".equals(key)) {
         i = 12092939;
      } else if ("darkgray".equals(key)) {
         i = 11119017;
      } else if ("darkgrey".equals(key)) {
         // Both spellings, "gray" and "grey", are accepted for each gray name and map to the same
         // value.
         i = 11119017;
      } else if ("darkgreen".equals(key)) {
         i = 25600;
      } else if ("darkkhaki".equals(key)) {
         i = 12433259;
      } else if ("darkmagenta".equals(key)) {
         i = 9109643;
      } else if ("darkolivegreen".equals(key)) {
         i = 5597999;
      } else if ("darkorange".equals(key)) {
         i = 16747520;
      } else if ("darkorchid".equals(key)) {
         i = 10040012;
      } else if ("darkred".equals(key)) {
         i = 9109504;
      } else if ("darksalmon".equals(key)) {
         i = 15308410;
      } else if ("darkseagreen".equals(key)) {
         i = 9419919;
      } else if ("darkslateblue".equals(key)) {
         i = 4734347;
      } else if ("darkslategray".equals(key)) {
         i = 3100495;
      } else if ("darkslategrey".equals(key)) {
         i = 3100495;
      } else if ("darkturquoise".equals(key)) {
         i = 52945;
      } else if ("darkviolet".equals(key)) {
         i = 9699539;
      } else if ("deeppink".equals(key)) {
         i = 16716947;
      } else if ("deepskyblue".equals(key)) {
         i = 49151;
      } else if ("dimgray".equals(key)) {
         i = 6908265;
      } else if ("dimgrey".equals(key)) {
         i = 6908265;
      } else if ("dodgerblue".equals(key)) {
         i = 2003199;
      } else if ("firebrick".equals(key)) {
         i = 11674146;
      } else if ("floralwhite".equals(key)) {
         i = 16775920;
      } else if ("forestgreen".equals(key)) {
         i = 2263842;
      } else if ("fuchsia".equals(key)) {
         i = 16711935;
      } else if ("gainsboro".equals(key)) {
         i = 14474460;
      } else if ("ghostwhite".equals(key)) {
         i = 16316671;
      } else if ("gold".equals(key)) {
         i = 16766720;
      } else if ("goldenrod".equals(key)) {
         i = 14329120;
      } else if ("gray".equals(key)) {
         i = 8421504;
      } else if ("grey".equals(key)) {
         i = 8421504;
      } else if ("green".equals(key)) {
         // "green" is 32768 = 0x008000, at half intensity; the full 0x00FF00 is "lime" below.
         i = 32768;
      } else if ("greenyellow".equals(key)) {
         i = 11403055;
      } else if ("honeydew".equals(key)) {
         i = 15794160;
      } else if ("hotpink".equals(key)) {
         i = 16738740;
      } else if ("indianred".equals(key)) {
         i = 13458524;
      } else if ("indigo".equals(key)) {
         i = 4915330;
      } else if ("ivory".equals(key)) {
         i = 16777200;
      } else if ("khaki".equals(key)) {
         i = 15787660;
      } else if ("lavender".equals(key)) {
         i = 15132410;
      } else if ("lavenderblush".equals(key)) {
         i = 16773365;
      } else if ("lawngreen".equals(key)) {
         i = 8190976;
      } else if ("lemonchiffon".equals(key)) {
         i = 16775885;
      } else if ("lightblue".equals(key)) {
         i = 11393254;
      } else if ("lightcoral".equals(key)) {
         i = 15761536;
      } else if ("lightcyan".equals(key)) {
         i = 14745599;
      } else if ("lightgoldenrodyellow".equals(key)) {
         i = 16448210;
      } else if ("lightgray".equals(key)) {
         i = 13882323;
      } else if ("lightgrey".equals(key)) {
         i = 13882323;
      } else if ("lightgreen".equals(key)) {
         i = 9498256;
      } else if ("lightpink".equals(key)) {
         i = 16758465;
      } else if ("lightsalmon".equals(key)) {
         i = 16752762;
      } else if ("lightseagreen".equals(key)) {
         i = 2142890;
      } else if ("lightskyblue".equals(key)) {
         i = 8900346;
      } else if ("lightslategray".equals(key)) {
         i = 7833753;
      } else if ("lightslategrey".equals(key)) {
         i = 7833753;
      } else if ("lightsteelblue".equals(key)) {
         i = 11584734;
      } else if ("lightyellow".equals(key)) {
         i = 16777184;
      } else if ("lime".equals(key)) {
         // 65280 = 0x00FF00, with the green channel at full value.
         i = 65280;
      } else if ("limegreen".equals(key)) {
         i = 3329330;
      } else if ("linen".equals(key)) {
         i = 16445670;
      } else if ("magenta".equals(key)) {
         // Same value as "fuchsia".
         i = 16711935;
      } else if ("maroon".equals(key)) {
         i = 8388608;
      } else if ("mediumaquamarine".equals(key)) {
         i = 6737322;
      } else if ("mediumblue".equals(key)) {
         i = 205;
      } else if ("mediumorchid".equals(key)) {
         i = 12211667;
      } else if ("mediumpurple".equals(key)) {
         i = 9662680;
      } else if ("mediumseagreen".equals(key)) {
         i = 3978097;
      } else if ("mediumslateblue".equals(key)) {
         i = 8087790;
      } else if ("mediumspringgreen".equals(key)) {
         i = 64154;
      } else if ("mediumturquoise".equals(key)) {
         i = 4772300;
      } else if ("mediumvioletred".equals(key)) {
         i = 13047173;
      } else if ("midnightblue".equals(key)) {
         i = 1644912;
      } else if ("mintcream".equals(key)) {
         i = 16121850;
      } else if ("mistyrose".equals(key)) {
         i = 16770273;
      } else if ("moccasin".equals(key)) {
         i = 16770229;
      } else if ("navajowhite".equals(key)) {
         i = 16768685;
      } else if ("navy".equals(key)) {
         i = 128;
      } else if ("oldlace".equals(key)) {
         i = 16643558;
      } else if ("olive".equals(key)) {
         i = 8421376;
      } else if ("olivedrab".equals(key)) {
         i = 7048739;
      } else if ("orange".equals(key)) {
         i = 16753920;
      } else if ("orangered".equals(key)) {
         i = 16729344;
      } else if ("orchid".equals(key)) {
         i = 14315734;
      } else if ("palegoldenrod".equals(key)) {
         i = 15657130;
      } else if ("palegreen".equals(key)) {
         i = 10025880;
      } else if ("paleturquoise".equals(key)) {
         i = 11529966;
      } else if ("palevioletred".equals(key)) {
         i = 14184595;
      } else if ("papayawhip".equals(key)) {
         i = 16773077;
      } else if ("peachpuff".equals(key)) {
         i = 16767673;
      } else if ("peru".equals(key)) {
         i = 13468991;
      } else if ("pink".equals(key)) {
         i = 16761035;
      } else if ("plum".equals(key)) {
         i = 14524637;
      } else if ("powderblue".equals(key)) {
         i = 11591910;
      } else if ("purple".equals(key)) {
         i = 8388736;
      } else if ("red".equals(key)) {
         i = 16711680;
      } else if ("rosybrown".equals(key)) {
         i = 12357519;
      } else if ("royalblue".equals(key)) {
         i = 4286945;
      } else if ("saddlebrown".equals(key)) {
         i = 9127187;
      } else if ("salmon".equals(key)) {
         i = 16416882;
      } else if ("sandybrown".equals(key)) {
         i = 16032864;
      } else if ("seagreen".equals(key)) {
         i = 3050327;
      } else if ("seashell".equals(key)) {
         i = 16774638;
      } else if ("sienna".equals(key)) {
         i = 10506797;
      } else if ("silver".equals(key)) {
         i = 12632256;
      } else if ("skyblue".equals(key)) {
         i = 8900331;
      } else if ("slateblue".equals(key)) {
         i = 6970061;
      } else if ("slategray".equals(key)) {
         i = 7372944;
      } else if ("slategrey".equals(key)) {
         i = 7372944;
      } else if ("snow".equals(key)) {
         i = 16775930;
      } else if ("springgreen".equals(key)) {
         i = 65407;
      } else if ("steelblue".equals(key)) {
         i = 4620980;
      } else if ("tan".equals(key)) {
         i = 13808780;
      } else if ("teal".equals(key)) {
         i = 32896;
      } else if ("thistle".equals(key)) {
         i = 14204888;
      } else if ("tomato".equals(key)) {
         i = 16737095;
      } else if ("turquoise".equals(key)) {
         i = 4251856;
      } else if ("violet".equals(key)) {
         i = 15631086;
      } else if ("wheat".equals(key)) {
         i = 16113331;
      } else if ("white".equals(key)) {
         // 16777215 = 0xFFFFFF, the largest value in the table and the same result as
         // parseColor("#fff").
         i = 16777215;
      } else if ("whitesmoke".equals(key)) {
         i = 16119285;
      } else if ("yellow".equals(key)) {
         i = 16776960;
      } else if ("yellowgreen".equals(key)) {
         i = 10145074;
      }

      // Returns the matched value, or 0 when the chain found nothing.
      return i;
   }
}
