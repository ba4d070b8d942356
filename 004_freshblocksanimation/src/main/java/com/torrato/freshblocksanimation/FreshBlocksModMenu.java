/*
 * Gives Mod Menu a factory that opens FreshBlocksConfigScreen for the parent screen it supplies.
 */
package com.torrato.freshblocksanimation;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public class FreshBlocksModMenu implements ModMenuApi {

    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return FreshBlocksConfigScreen::new;
    }
}
