/*
 * Resolves layout icon paths to images the game already holds. The folder between the first and
 * last slash picks one of the game's image arrays, and the file name before the extension is the
 * index into it.
 */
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
        if(name.length() <= 0) return null;
        int firstSlash = name.indexOf('/');

        // For example "x/jm/3.png" gives uiImages[3]; an unknown folder gives null, while a
        // non-numeric index or fewer than two slashes makes the call throw.
        String category = name.substring(firstSlash+1, name.lastIndexOf('/')); //名字空间
        int index = Integer.valueOf(name.substring(name.lastIndexOf('/')+1,
                                                      name.lastIndexOf('.')));

        if(category.equals("wenzi"))
            return owner.game.textImages[index];
        else if(category.equals("jm"))
                return owner.game.uiImages[index];
        else if (category.equals("daoju"))
            return owner.game.itemImages[index];
        else if(category.equals("smallMap"))
            return owner.game.smallMapImages[index];
        else if(category.equals("head"))
            return owner.game.headImages[index];
else if(category.equals("number1"))
            return owner.game.numberImages[index];
        return null;
    }
}
