package com.jl;

public class JLStringTools {

    /**
     * 根据驼峰命名转换为下划线命名，如 bookShelf 转为 book_shelf
     *
     * @param str 驼峰命名字符串
     * @return String, 下划线命名字符串
     */
    public static String humpToLine(String str) {
        // A leading capital also gets one: "BookShelf" gives "_book_shelf".
        return str.replaceAll("[A-Z]", "_$0").toLowerCase();
    }
}
