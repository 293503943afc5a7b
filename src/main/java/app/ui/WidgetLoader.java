package app.ui;

import com.emulator.core.ResourceLoader;
import java.io.DataInputStream;
import java.io.EOFException;
import javax.microedition.lcdui.Image;

/**
   Loads screen layouts (widget trees) from resource files.
*/

public final class WidgetLoader {

    private static Item rootWidget;


    private static int scaleMode = 0;

    private static int designWidth;
    private static int designHeight;

    private static WidgetLoader instance;

    private static ImageFactory resolver;

    private Image[] cacheImages;
    private String[] cacheNames;


    /**
     * Static, while the arrays it indexes belong to each instance; getInstance keeps one instance,
     * which keeps the two in step.
     */
    private static int cacheCount = 0;


    private static ActionListener listener;

    private WidgetLoader(ActionListener controller) {
        cacheNames = new String[128];
        cacheImages = new Image[cacheNames.length];
        listener = controller;
    }

    private Item readWidgets(DataInputStream buf) {
        try {

            // comma-terminated list of image paths
            String frames = buf.readUTF();
            // Icons are looked up only while this layout is read, so the cache holds this layout's
            // images alone.
            cacheCount = 0;
            int preIndex = 0;
            String sc;
            for (int p = 0; p < frames.length(); p++) {
                if (frames.charAt(p) == ',') {
                    sc = frames.substring(preIndex, p);
                    // Images are cached only when no resolver is set; with a resolver, lookupImage
                    // asks it for each name.
                    if (sc.length() > 0 && cacheCount < cacheNames.length
                        && resolver == null) {
                        cacheNames[cacheCount] = sc;
                        cacheImages[cacheCount] = loadImage(sc.replace('\\',
                                '/'));
                        ++cacheCount;
                    }
                    preIndex = p + 1;
                }
            }


            scaleMode = buf.readByte();
            buf.readByte(); // skipped
            // The first call fixes the design size; initDesign sets it beforehand to force
            // 640x360.
            int _fw = buf.readShort(); //原始大小
            if(designWidth == 0)
                designWidth = _fw;
            int _fh = buf.readShort();
            if(designHeight == 0)
                designHeight = _fh;

            if (scaleMode == 1) {
                // Values are shifted left by 12 bits, scaled, then shifted back; this keeps
                // precision in integer math. Example: 100 at 320 design and 640 target gives 200.
                rootWidget = new TabPanel((((_fw << 12) * designWidth / _fw) >> 12),
                                          (((_fh << 12) * designHeight / _fh) >> 12));
            }

            Item w = null;
            Form f = null;
            while (true) {
                String typeName = buf.readUTF();
                // An empty type name ends the layout; running out of data is handled the same way
                // in the EOFException branch.
                if (typeName.equals(""))
                    break; //读到文件的结尾
                int x = (((buf.readShort() << 12) * designWidth / _fw) >> 12);
                int y = (((buf.readShort() << 12) * designHeight / _fh) >> 12);
                int width = (((buf.readShort() << 12) * designWidth / _fw) >> 12);
                int h = (((buf.readShort() << 12)  * designHeight / _fh) >> 12);

                String nameTxt = buf.readUTF();
                String text = buf.readUTF();

                String command = buf.readUTF();

                int fillColor = buf.readInt();
                boolean enabled = buf.readBoolean();

                boolean border = buf.readBoolean();


                int borderColor = buf.readInt();
                int textColor = buf.readInt();
                int focusColor = buf.readInt();
                int focusFillColor = buf.readInt();

                short focusIndex = buf.readShort();
                String iconName = buf.readUTF();
                String altIconName = buf.readUTF();

                short iconTransform = buf.readShort();
                short altIconTransform =  buf.readShort();

                byte textAlign = buf.readByte();
                byte iconAlign = buf.readByte();



                if (typeName.equals("Label"))
                    w = new Label(nameTxt, x, y, width, h);

                else if (typeName.equals("Button")) {
                    w = new Button(nameTxt, x, y, width, h);
                    ( (Button) w).listener = listener;
                }

                else if (typeName.equals("ComboBox")) {
                    // f is the last Form read; a ComboBox that comes before any Form gets null.
                    w = new ComboBox(f, nameTxt, x, y, width, h);
                    ( (ComboBox) w).listener = listener;
                }
                else if (typeName.equals("TextField")) {
                    // no widget is created; the record has been read, so it is skipped
                    continue;
                }

                else if (typeName.equals("TextBox"))
                    w = new TextBox(nameTxt, text, x, y, width, h);

                else if (typeName.equals("Grid")) {
                    w = new GridPanel(nameTxt, x, y, width, h, h / 2);
                    ( (GridPanel) w).listener = listener;

                } else if (typeName.equals("Progress")) {
                    w = new ProgressBar(nameTxt, x, y, width, h);
                }

                else if (typeName.equals("Form")) {


                    // scaleMode 0 keeps only the newest Form as root; mode 1 collects each Form as
                    // a tab.
                    if (scaleMode == 0) {
                        f = new Form(nameTxt, x, y, width, h);
                        rootWidget = f;
                        w = f;
                    } else {
                        ( (TabPanel) rootWidget).addTab(nameTxt);
                        f = ( (TabPanel) rootWidget).currentTab();
                        w = f;
                    }
                    f.listener = listener;
                    f.posX = x;
                    f.posY = y;
                    f.width = width;
                    f.height = h; 
                }

                w.setCommand(command);
                w.setFillColor(fillColor);
                w.setEnabled(enabled);
                w.setBorderVisible(border);
                w.setBorderColor(borderColor);
                w.setTextColor(textColor);
                w.setFocusColor(focusColor);
                w.setFocusFillColor(focusFillColor);

                // Non-form widgets need a Form earlier in the file, or f is null.
                if (!typeName.equals("Form"))
                    f.addItem(w);

                w.setFocusIndex( (char) focusIndex);

                w.setIcon(lookupImage(iconName));
                w.setAltIcon(lookupImage(altIconName));

                w.setIconTransform( (char) iconTransform);
                w.setAltIconTransform( (char) altIconTransform);
                w.setAlign( (char) textAlign);
                w.iconAlign = (byte) iconAlign;

                // Text is set last, so a ComboBox builds its entries with colours and alignment
                // already applied.
                w.setText(text);
            }
            if (scaleMode == 1) {
                rootWidget.selected = 0;
  rootWidget.refresh();
            }
            return rootWidget;
        } catch (EOFException e) {
            if (scaleMode == 1) {
                rootWidget.selected = 0;
rootWidget.refresh();
            }

            return rootWidget;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any read error other than end of file returns null.
        return null;
    }



    public static synchronized WidgetLoader getInstance(ActionListener controller) {
        if (instance == null) {
            // The controller is only used on the first call; later callers get the existing
            // instance unchanged.
            listener = controller;
            instance = new WidgetLoader(controller);
        }
        return instance;
    }
    public static void initDesign(){
        designWidth = 640;
        designHeight = 360;
    }

    public static void setResolver(ImageFactory ifac) {
        resolver = ifac;
    }

    private Image lookupImage(String imageName) {

        // An empty name means no image.
        if (imageName.length() <= 0)
            return null;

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

    private static Image loadImage(String jarpath) {
        Image temp = null;
        try {
            // Paths of four characters or fewer are skipped and give a null image.
            if (jarpath.length() > 4) {
                temp = Image.createImage(jarpath);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return temp;
    }

    public final Item loadScreen(String src) {
        Item root;
        try {
            DataInputStream buf = new DataInputStream(ResourceLoader.open(src));
            root = readWidgets(buf);
            buf.close();
        } catch (Exception e) {
            // Failing to open or close the resource gives null, just like a layout that fails to
            // parse.
            root = null;
        }
        return root;
    }
}
