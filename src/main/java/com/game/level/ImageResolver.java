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
            return owner.assets.textImages[idx];
        else if(cat.equals("jm"))
                return owner.assets.uiImages[idx];
        else if (cat.equals("daoju"))
            return owner.assets.itemImages[idx];
        else if(cat.equals("smallMap"))
            return owner.assets.mapImages[idx];
        else if(cat.equals("head"))
            return owner.assets.headImages[idx];
else if(cat.equals("number1"))
            return owner.assets.numberImages[idx];
        // Unknown categories give no image.
        return null;
    }
}
