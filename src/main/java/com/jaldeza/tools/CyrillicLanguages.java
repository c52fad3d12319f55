/*
 * Answers whether a language code is one of eleven fixed two-letter codes; matching is exact and
 * case-sensitive.
 */
package com.jaldeza.tools;

import java.util.Arrays;
import java.util.List;

public class CyrillicLanguages {

    final static private List<String> languages = Arrays.asList("hy", "az", "be", "ka", "kk", "ky",
            "ru", "tg", "tk", "uk", "uz");

    public static boolean isCyrillic(String language) {
        // Codes in other letter cases, such as "RU", and null return false.
        return languages.contains(language);
    }
}
