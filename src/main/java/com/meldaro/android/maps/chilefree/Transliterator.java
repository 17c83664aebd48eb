/*
 * Removes accents and a few punctuation marks from text by character-for-character substitution.
 * The constructor takes an int code and picks one language table. It appends that table's search
 * and replacement strings to the shared base pair taken from Utils. transliterate then applies the
 * combined pair with StringUtils.replaceChars. Each object keeps one language for its lifetime,
 * and the language code it records is read only by localeMismatched, which compares it with the
 * device locale.
 */
package com.meldaro.android.maps.chilefree;

import android.content.Context;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("all")
class Transliterator {

    /**
     * These are read from Utils, whose static block sets escapeIn and escapeOut. Touching Utils
     * here loads that class first, so these copies are never taken before its block has run.
     */
    private static String baseIn = Utils.escapeIn, baseOut = Utils.escapeOut;

    /**
     * Each In string pairs with its Out string by position: the character at index i of In becomes
     * the character at index i of Out. Any edit must therefore keep both strings in step, in
     * length and in order. For example 'ñ' at index 3 of spanishIn maps to 'n' at index 3 of
     * spanishOut.
     */
    private static String spanishIn = "áéíñóúüÁÉÍÑÓÚÜ¿¡ÇçÈèÏïÒòàÀ", spanishOut = "aeinouuAEINOUU?!CcEeIiOoaA";
    private static String germanIn = "äöüßÄÖÜ", germanOut = "aousAOU";
    private static String malteseIn = "ĠġĦħĊċŻż", malteseOut = "GgHhCcZz";
    private static String polishIn = "ąćęłńóśźżĄĆĘŁŃÓŚŹŻ", polishOut = "acelnoszzACELNOSZZ";
    private static String czechIn = "ťúůýžáčďéěíňóřšŤÚŮÝŽÁČĎÉĚÍŇÓŘŠ", czechOut = "tuuyzacdeeinorsTUUYZACDEEINORS";
    private static String italianIn = "àèéìòóùÀÈÉÌÒÓÙ", italianOut = "aeeioouAEEIOOU";
    private static String danishIn = "åæéøÅÆÉØ", danishOut = "aeeoAAEO";
    private static String finnishIn = "äåöÄÅÖ", finnishOut = "aaoAAO";
    private static String portugeseIn = "úüãáâàçéêíõóôÚÜÃÁÂÀÇÉÊÍÕÓÔ", portugeseOut = "uuaaaaceeioooUUAAAACEEIOOO";
    private static String frenchIn = "ùûüÿàâæçéèêëïîôœÙÛÜŸÀÂÆÇÉÈÊËÏÎÔŒ", frenchOut = "uuuyaaaceeeeiiooUUUYAAACEEEEIIOO";
    private static String dutchIn = "éëïóöüÉËÏÓÖÜ", dutchOut = "eeioouEEIOOU";
    private static String turkishIn = "çğıİöşüÇĞIİÖŞÜ", turkishOut = "cgiiosuCGIIOSU";
    private static String irishIn = "ÁÉÍÓÚáéíóú", irishOut = "AEIOUaeiou";
    private static String hungarianIn = "áéíöóőüúűÁÉÍÖÓŐÜÚŰ", hungarianOut = "aeiooouuuAEIOOOUUU";
    private static String estonianIn = "üõäöšžÜÕÄÖŽŠ", estonianOut = "uoaoszUOAOZS";
    private static String croatianIn = "ČčĆćĐđŠšŽž", croatianOut = "CcCcDdSsZz";
    private static String lettonianIn = "āčēģīķļņšūžĀČĒĢĪĶĻŅŠŪŽ", lettonianOut = "acegiklnsuzACEGIKLNSUZ";
    private static String lithuanianIn = "ĄČĘĖĮŠŲŪŽąčęėįšųūž", lithuanianOut = "ACEEISUUZaceeisuuz";
    private static String norwegianIn = "åæâéèêøóòôÅÆÂÉÈÊØÓÒÔ", norwegianOut = "aaaeeeooooAAAEEEOOOO";
    private static String slovenianIn = "ČčĆćĐđŠšŽž", slovenianOut = "CcCcDdSsZz";
    private static String swedishIn = "äåéöÄÅÉÖ", swedishOut = "aaeoAAEO";
    /**
     * Every letter with a tone or vowel mark collapses to its bare letter, so many entries here
     * share the same output character.
     */
    private static String vietnameseIn = "ĂăÂâÊêÔôƠơƯưÀàẰằẦầÈèỀềÌìÒòỒồỜờÙùỪừỲỳẢảẲẳẨẩẺẻỂểỈỉỎỏỔổỞởỦủỬửỶỷÃãẴẵẪẫẼẽỄễĨĩÕõỖỗỠỡŨũỮữỸỹÁáẮắẤấÉéẾếÍíÓóỐốỚớÚúỨứÝýẠạẶặẬậẸẹỆệỊịỌọỘộỢợỤụỰựỴỵ", vietnameseOut = "AaAaEeOoOoUuAaAaAaEeEeIiOoOoOoUuUuYyAaAaAaEeEeIiOoOoOoUuUuYyAaAaAaEeEeIiOoOoOoUuUuYyAaAaAaEeEeIiOoOoOoUuUuYyAaAaAaEeEeIiOoOoOoUuUuYy";

    /**
     * Compares the first two letters of the device locale's language with the code set by the
     * constructor. It returns false only when language holds exactly that two-letter code. With
     * the default "base" it always returns true.
     */
    private boolean localeMismatched(Context context) {
        String devicelanguage = context.getResources().getConfiguration().locale.getLanguage().substring(0, 2);
        return !language.equals(devicelanguage);
    }
   
    /**
     * replaceChars scans input once, replacing each character found in searchChars by the one at
     * the same index in replaceChars. A converted character is never looked up again. So with
     * Spanish, '¿' becomes '?' even though the base table turns a typed '?' into a space. If a
     * character appears twice in searchChars, its first position wins. A null input comes back as
     * null.
     */
    String transliterate(String input) {
        return StringUtils.replaceChars(input, searchChars, replaceChars);
    }

    /**
     * Instance initializers run before the constructor body, so every object starts from the base
     * pair with language "base", and the constructor only appends to them.
     */
    private String searchChars = baseIn;
    private String replaceChars = baseOut;
    private String language = "base";
    /**
     * These are the codes callers pass to the constructor. They are compared there only with ==,
     * so each must stay distinct from the others.
     */
    static int BASE = 87717;
    static int SPANISH = 7877;
    static int FRENCH = 8811;
    static int HUNGARIAN = 8855;
    static int GERMAN = 8722;
    static int CZECH = 8755;
    static int DUTCH = 8822;
    static int TURKISH = 8833;
    static int POLISH = 8744;
    static int PORTUGESE = 8799;
    static int ITALIAN = 8766;
    static int DANISH = 8777;
    static int FINNISH = 8788;
    static int IRISH = 8844;
    static int MALTESE = 8733;
    static int ESTONIAN = 8866;
    static int CROATIAN = 8877;
    static int LETTONIAN = 8888;
    static int LITHUANIAN = 8899;
    static int NORWEGIAN = 9922;
    static int SLOVENIAN = 9933;
    static int SWEDISH= 9944;
    static int VIETNAMESE = 9946;

    public Transliterator(int lang) {
// base characters are always replaced, so for BASE nothing needs to be added
        if (lang != BASE) {
            // Example: SPANISH gives searchChars = escapeIn followed by spanishIn, and
            // replaceChars = escapeOut followed by spanishOut, 3 + 26 characters each.
            if (lang == SPANISH) {
                language="es"; searchChars += spanishIn; replaceChars += spanishOut;
            }
            else if (lang == FRENCH) {
                language="fr"; searchChars += frenchIn; replaceChars += frenchOut;
            }
            else if (lang == HUNGARIAN) {
                language="hung"; searchChars += hungarianIn; replaceChars += hungarianOut;
            }
            else if (lang == GERMAN) {
                language="de"; searchChars += germanIn; replaceChars += germanOut;
            }
            else if (lang == CZECH) {
                language="cs"; searchChars += czechIn; replaceChars += czechOut;
            }
            else if (lang == DUTCH) {
                language="hl"; searchChars += dutchIn; replaceChars += dutchOut;
            }
            else if (lang == TURKISH) {
                language="tu"; searchChars += turkishIn; replaceChars += turkishOut;
            }
            else if (lang == POLISH) {
                language="pl"; searchChars += polishIn; replaceChars += polishOut;
            }
            else if (lang == PORTUGESE) {
                language="po"; searchChars += portugeseIn; replaceChars += portugeseOut;
            }
            else if (lang == ITALIAN) {
                language="it"; searchChars += italianIn; replaceChars += italianOut;
            }
            else if (lang == DANISH) {
                language="da"; searchChars += danishIn; replaceChars += danishOut;
            }
            else if (lang == FINNISH) {
                language="fi"; searchChars += finnishIn; replaceChars += finnishOut;
            }
            else if (lang == IRISH) {
                language="irish"; searchChars += irishIn; replaceChars += irishOut;
            }
            else if (lang == MALTESE) {
                language="malta"; searchChars += malteseIn; replaceChars += malteseOut;
            }
            else if (lang == ESTONIAN) {
                language="est"; searchChars += estonianIn; replaceChars += estonianOut;
            }
            else if (lang == CROATIAN) {
                language="cro"; searchChars += croatianIn; replaceChars += croatianOut;
            }
            else if (lang == LETTONIAN) {
                language="cro"; searchChars += lettonianIn; replaceChars += lettonianOut;
            }
            else if (lang == LITHUANIAN) {
                language="lit"; searchChars += lithuanianIn; replaceChars += lithuanianOut;
            }
            else if (lang == NORWEGIAN) {
                language="nor"; searchChars += norwegianIn; replaceChars += norwegianOut;
            }
            else if (lang == SLOVENIAN) {
                language="slo"; searchChars += slovenianIn; replaceChars += slovenianOut;
            }
            else if (lang == SWEDISH) {
                language="swe"; searchChars += swedishIn; replaceChars += swedishOut;
            }
            else if (lang == VIETNAMESE) {
                language="viet"; searchChars += vietnameseIn; replaceChars += vietnameseOut;
            }
            else {
                // Any code not matched above ends here, so the constructor never returns an object
                // for an unknown language.
                throw new MeldaroRuntimeException("Not implemented");
            }
        }
    }
}
