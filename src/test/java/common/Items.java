package common;

/**
 * The string ids a menu lists, in order.
 */
public final class Items {
    public static String of(BaseMenu menu) {
        StringBuffer ids = new StringBuffer();
        // Ids are joined by commas; an empty menu gives an empty string.
        for (int i = 0; i < menu.choices.size(); ++i) {
            ids.append(i == 0 ? "" : ",").append(menu.choices.getString(i));
        }
        return ids.toString();
    }
}
