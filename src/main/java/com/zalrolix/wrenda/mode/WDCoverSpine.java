/*
 * Holds the spine text of a book cover: a font style, title, subtitle and colour string, which
 * default to Playfair, empty text and white. It is passed around as a Parcelable, writing the font
 * as a Serializable and then the three strings, and the Parcel constructor must read them back in
 * that same order. The title and subtitle setters flatten newlines to spaces, and copyFrom assigns
 * another spine's fields, sharing its font object.
 */
package com.zalrolix.wrenda.mode;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * 书籍封面封脊对象
 */

public class WDCoverSpine implements Parcelable {
    //属性
    private TextStyle font;//字体样式
    private String title;//封脊上的主标题
    private String color;//封脊上字体的颜色
    private String subtitle;//封脊上的副标题

    //从Parcel读取的构造函数
    protected WDCoverSpine(Parcel in) {
       // Read order must match writeToParcel, and the cast requires the written object to be a
       // TextStyle.
       font = (TextStyle) in.readSerializable();
        title = in.readString();
        color = in.readString();
        subtitle = in.readString();
    }

    //空属性的构造函数
    public WDCoverSpine() {
        font = FontManager.getInstance().findFont("Playfair");
        title = "";
        color = "#FFFFFF";
        subtitle = "";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(font);
        dest.writeString(title);
        dest.writeString(color);
        dest.writeString(subtitle);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    //常规的字段复制效果
    public void copyFrom(WDCoverSpine s) {
        // Copies references, so both spines then point at the same TextStyle.
        font = s.getFont();
        title = s.getTitle();
        color = s.getColor();
        subtitle = s.getSubtitle();
    }

    public static final Creator<WDCoverSpine> CREATOR = new Creator<WDCoverSpine>() {
        public WDCoverSpine readSpine(Parcel source) {
            return new WDCoverSpine(source);
        }
        public WDCoverSpine[] newSpineArray(int size) {
            return new WDCoverSpine[size];
        }

        @Override
        public WDCoverSpine createFromParcel(Parcel parcel) {
            return readSpine(parcel);
        }

        @Override
        public WDCoverSpine[] newArray(int i) {
            return newSpineArray(i);
        }
    };

    //font的get和set方法
    public TextStyle getFont() {
        return font;
    }

    public void setFont(TextStyle font) {
        this.font = font;
    }

    //title 的get和set方法
    public String getTitle() {
        return title;
    }

    /**
     * 换行符替换为空格
     * @param title
     */
    public void setTitle(String title) {
        // Every newline becomes a space, e.g. "My\nBook" is stored as "My Book"; null and empty
        // titles are stored unchanged.
        if (!TextUtils.isEmpty(title) && title.contains("\n")) {
            title = title.replaceAll("\n", " ");
        }
        this.title = title;
    }

    //color的get和set方法
    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    //subtitle的get和set方法
    public String getSubtitle() {
        return subtitle;
    }

    /**
     * 换行符替换为空格
     * @param subtitle
     */
    public void setSubtitle(String subtitle) {
        if (!TextUtils.isEmpty(subtitle) && subtitle.contains("\n")) {
            subtitle = subtitle.replaceAll("\n", " ");
        }
        this.subtitle = subtitle;
    }
}
