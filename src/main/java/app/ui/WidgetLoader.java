/*
 * Turns a binary layout resource into a tree of widgets. loadScreen opens the resource, and
 * readWidgets reads a comma-terminated list of image paths, a layout mode and the file's width and
 * height. It then reads one fixed-format record per widget until it meets an empty type name or
 * the end of the stream. Coordinates are rescaled from the file's size to designWidth by
 * designHeight, and each record becomes a widget added to the most recent Form. Icons come from
 * the image cache or, when one is set, the resolver. One shared instance serves every load, and
 * its static fields keep the design size, resolver and listener between loads.
 */
package app.ui;

import com.emulator.core.ResourceLoader;
import java.io.DataInputStream;
import java.io.EOFException;
import javax.microedition.lcdui.Image;

/**
   Loads screen layouts (widget trees) from resource files.
*/

public final class WidgetLoader {

    /**
     * Root of the tree being built: the latest Form in mode 0, or a TabPanel holding one tab per
     * Form in mode 1.
     */
    private static Item rootWidget;


    private static int layoutMode = 0;

    /**
     * Target size for all scaling; zero means the size of the first file read is taken, and once
     * set it is kept for later files.
     */
    private static int designWidth;
    private static int designHeight;

    private static WidgetLoader instance;

    /**
     * When set, icons come from this factory, and the path cache is neither filled nor searched.
     */
    private static ImageFactory resolver;

    private Image[] cacheImages;
    private String[] cacheNames;


    private static int cacheCount = 0;


    private static ActionListener listener;

    private WidgetLoader(ActionListener controller) {
        // The cache holds at most 128 paths; any further paths in a layout are ignored.
        cacheNames = new String[128];
        cacheImages = new Image[cacheNames.length];
        listener = controller;
    }

    private Item readWidgets(DataInputStream in) {
        try {

            // comma-terminated list of image paths
            String imagePaths = in.readUTF();
            // Icons are looked up only while this layout is read, so the cache holds this layout's
            // images alone.
            cacheCount = 0;
            int pathStart = 0;
            String path;
            for (int p = 0; p < imagePaths.length(); p++) {
                if (imagePaths.charAt(p) == ',') {
                    path = imagePaths.substring(pathStart, p);
                    // Paths are stored with their original separators so that lookupImage can
                    // match icon names exactly, while loading uses forward slashes.
                    if (path.length() > 0 && cacheCount < cacheNames.length
                        && resolver == null) {
                        cacheNames[cacheCount] = path;
                        cacheImages[cacheCount] = loadImage(path.replace('\\',
                                '/'));
                        ++cacheCount;
                    }
                    pathStart = p + 1;
                }
            }


            layoutMode = in.readByte();
            in.readByte(); // skipped
            int fileWidth = in.readShort(); //原始大小
            // A zero design size adopts this file's size, which makes the first layout's scale
            // factor one.
            if(designWidth == 0)
                designWidth = fileWidth;
            int fileHeight = in.readShort();
            if(designHeight == 0)
                designHeight = fileHeight;

            if (layoutMode == 1) {
                // Scaling keeps 12 fractional bits: a value of 100 with fileWidth 320 and
                // designWidth 640 becomes (409600 * 640 / 320) >> 12 = 200. A zero file width or
                // height makes the division throw, and the load returns null.
                rootWidget = new TabPanel((((fileWidth << 12) * designWidth / fileWidth) >> 12),
                                          (((fileHeight << 12) * designHeight / fileHeight) >> 12));
            }

            Item widget = null;
            Form form = null;
            while (true) {
                String typeName = in.readUTF();
                if (typeName.equals(""))
                    break; //读到文件的结尾
                int x = (((in.readShort() << 12) * designWidth / fileWidth) >> 12);
                int y = (((in.readShort() << 12) * designHeight / fileHeight) >> 12);
                int width = (((in.readShort() << 12) * designWidth / fileWidth) >> 12);
                int height = (((in.readShort() << 12)  * designHeight / fileHeight) >> 12);

                String name = in.readUTF();
                String text = in.readUTF();

                String command = in.readUTF();

                // Every field of a record is read before the type is examined, which keeps the
                // stream aligned on the next record whatever the type.
                int fillColor = in.readInt();
                boolean enabled = in.readBoolean();

                boolean borderVisible = in.readBoolean();


                int borderColor = in.readInt();
                int textColor = in.readInt();
                int focusColor = in.readInt();
                int focusFillColor = in.readInt();

                short focusIndex = in.readShort();
                String iconName = in.readUTF();
                String altIconName = in.readUTF();

                short iconTransform = in.readShort();
                short altIconTransform =  in.readShort();

                byte textAlign = in.readByte();
                byte iconAlign = in.readByte();



                if (typeName.equals("Label"))
                    widget = new Label(name, x, y, width, height);

                else if (typeName.equals("Button")) {
                    widget = new Button(name, x, y, width, height);
                    ( (Button) widget).listener = listener;
                }

                else if (typeName.equals("ComboBox")) {
                    // form is the last Form read; a ComboBox that comes before any Form gets null.
                    widget = new ComboBox(form, name, x, y, width, height);
                    ( (ComboBox) widget).listener = listener;
                }
                else if (typeName.equals("TextField")) {
                    // no widget is created; the record has been read, so it is skipped
                    continue;
                }

                else if (typeName.equals("TextBox"))
                    widget = new TextBox(name, text, x, y, width, height);

                else if (typeName.equals("Grid")) {
                    widget = new GridPanel(name, x, y, width, height, height / 2);
                    ( (GridPanel) widget).listener = listener;

                } else if (typeName.equals("Progress")) {
                    widget = new ProgressBar(name, x, y, width, height);
                }

                else if (typeName.equals("Form")) {


                    // layoutMode 0 keeps only the newest Form as root; mode 1 collects each Form as
                    // a tab.
                    if (layoutMode == 0) {
                        form = new Form(name, x, y, width, height);
                        rootWidget = form;
                        widget = form;
                    } else {
                        ( (TabPanel) rootWidget).addTab(name);
                        form = ( (TabPanel) rootWidget).currentTab();
                        widget = form;
                    }
                    // The Form takes its geometry from the record in both modes, so a tab returned
                    // by currentTab is also resized.
                    form.listener = listener;
                    form.posX = x;
                    form.posY = y;
                    form.width = width;
                    form.height = height; 
                }

                widget.setCommand(command);
                widget.setFillColor(fillColor);
                widget.setEnabled(enabled);
                widget.setBorderVisible(borderVisible);
                widget.setBorderColor(borderColor);
                widget.setTextColor(textColor);
                widget.setFocusColor(focusColor);
                widget.setFocusFillColor(focusFillColor);

                // Non-form widgets need a Form earlier in the file, or form is null.
                if (!typeName.equals("Form"))
                    form.addItem(widget);

                widget.setFocusIndex(focusIndex);

                widget.setIcon(lookupImage(iconName));
                widget.setAltIcon(lookupImage(altIconName));

                widget.setIconTransform(iconTransform);
                widget.setAltIconTransform(altIconTransform);
                widget.setAlign(textAlign);
                widget.iconAlign = iconAlign;

                // setText runs after the colours, border and alignment are set because a ComboBox
                // builds its entry buttons from those values inside setText.
                widget.setText(text);
            }
            if (layoutMode == 1) {
                rootWidget.selected = 0;
  rootWidget.refresh();
            }
            return rootWidget;
        } catch (EOFException e) {
            // Reaching the end of the stream without an empty type name finishes the layout the
            // same way as a normal end and returns what was built so far.
            if (layoutMode == 1) {
                rootWidget.selected = 0;
rootWidget.refresh();
            }

            return rootWidget;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }



    public static synchronized WidgetLoader getInstance(ActionListener controller) {
        if (instance == null) {
            // Only the first call creates the instance; the controller passed to any later call is
            // ignored.
            listener = controller;
            instance = new WidgetLoader(controller);
        }
        return instance;
    }
    public static void initDesign(){
        designWidth = 640;
        designHeight = 360;
    }

    public static void setResolver(ImageFactory factory) {
        resolver = factory;
    }

    private Image lookupImage(String imageName) {

        if (imageName.length() <= 0)
            return null;

        // Without a resolver the name must match a cached path exactly, separators included; with
        // one, backslashes become slashes and the factory makes the image.
        if (resolver == null) {
            int imgIndex = -1;
            for (int i = 0; i < cacheCount; ++i) {
                if (imageName.equals(cacheNames[i])) {
                    imgIndex = i;
                    break;
                }
            }

            return imgIndex == -1 ? null : cacheImages[imgIndex];

        } else {
            return resolver.createImage(imageName.replace('\\', '/'));
        }
    }

    private static Image loadImage(String path) {
        Image image = null;
        try {
            // Paths of four characters or fewer are not loaded; failures are printed and give
            // null, so that cache slot holds null.
            if (path.length() > 4) {
                image = Image.createImage(path);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return image;
    }

    public final Item loadScreen(String path) {
        Item root;
        try {
            // Any exception from opening or closing the resource makes loadScreen return null.
            DataInputStream in = new DataInputStream(ResourceLoader.open(path));
            root = readWidgets(in);
            in.close();
        } catch (Exception e) {
            root = null;
        }
        return root;
    }
}
