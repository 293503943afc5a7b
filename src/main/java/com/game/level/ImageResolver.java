package com.game.level;

import app.ui.ImageFactory;
import javax.microedition.lcdui.Image;

final class ImageResolver implements ImageFactory {

    private MenuScreen owner;

    ImageResolver(MenuScreen screen){
        owner = screen;
    }

    // Paths look like "<prefix>/<category>/<index>.<ext>".
    @Override
    public final Image createImage(String name) {
        // Example: "a/jm/5.png" gives category "jm" and index 5.
        if(name.length() <= 0) return null;
        int fstSlash = name.indexOf('/');

        String cat = name.substring(fstSlash+1, name.lastIndexOf('/')); //名字空间
        // Throws on a name without a dot or a numeric index.
        int idx = Integer.valueOf(name.substring(name.lastIndexOf('/')+1,
                                                      name.lastIndexOf('.')));

        if(cat.equals("wenzi"))
            return owner.gameState.textTable[idx];
        else if(cat.equals("jm"))
                return owner.gameState.imageTable[idx];
        else if (cat.equals("daoju"))
            return owner.gameState.iconTable[idx];
        else if(cat.equals("smallMap"))
            return owner.gameState.smallMapImages[idx];
        else if(cat.equals("head"))
            return owner.gameState.headImages[idx];
else if(cat.equals("number1"))
            return owner.gameState.numberImages[idx];
        // Unknown categories give no image.
        return null;
    }
}
