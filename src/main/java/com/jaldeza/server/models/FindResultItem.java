/*
 * Value for one search result: which recipe in which package matched, its display texts, a local
 * flag, and an icon given as Base64 text and as a file name. No method changes the fields after
 * construction. When a search response is decoded, Gson fills them from JSON keys matching the
 * field names, so renaming a field changes the key it reads.
 */
package com.jaldeza.server.models;

public class FindResultItem {
    private String iconBase64;
    private String iconFilename;
    private int recipeIndex;
    private String packagename;
    private boolean isLocal;
    private String keyWord;
    private String title;
    private String text;
    private String name;

    /**
     * Takes name first and the two icon values last, unlike the field order.
     */
    public FindResultItem(String name, int recipeIndex, String packagename, boolean isLocal,
                          String keyWord, String title, String text, String iconBase64, String iconFilename) {
        this.iconBase64 = iconBase64;
        this.iconFilename = iconFilename;
        this.recipeIndex = recipeIndex;
        this.packagename = packagename;
        this.isLocal = isLocal;
        this.keyWord = keyWord;
        this.title = title;
        this.text = text;
        this.name = name;
    }

    public String getIconBase64() { return iconBase64;}
    public String getIconFilename() { return iconFilename;}
    public String getKeyWord() { return keyWord;}
    public String getName() { return name;}
    public String getPackagename() { return packagename;}
    public int getRecipeIndex() { return recipeIndex;}
    public String getText() { return text;}
    public String getTitle() { return title;}
    public boolean isLocal() { return isLocal;}

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("FindResultItem").append("{");
        sb.append("iconBase64=").append("'").append(iconBase64).append("'");
        sb.append(", ").append("iconFilename=").append("'").append(iconFilename).append("'");
        sb.append(", ").append("recipeIndex=").append(recipeIndex);
        sb.append(", ").append("packagename=").append("'").append(packagename).append("'");
        sb.append(", ").append("isLocal=").append(isLocal);
        sb.append(", ").append("keyWord=").append("'").append(keyWord).append("'");
        sb.append(", ").append("title=").append("'").append(title).append("'");
        sb.append(", ").append("text=").append("'").append(text).append("'");
        sb.append("}");
        return sb.toString();
    }
}
