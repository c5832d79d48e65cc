/*
 * Holds integer identifiers for mipmap resources, which Android's Resources looks up by ID.
 */
package com.taltato.hearthstone;

public final class R$mipmap {
    public static int ic_launcher = 2131689472;
    public static int ic_launcher_round = 2131689473;

    private R$mipmap() {
    }
}
