/*
 * Loads startup resources one step per update call, then hands control to the loaded stage. The
 * steps load palettes, fonts, list sprites, the stage and the command table. While loading,
 * paintLoading draws a progress bar for the first half and pointer and event input is dropped.
 * Afterwards update, paint, pointer and event calls go to the active stage, whose reported
 * progress fills the second half of the bar until it reports -1. show resets the stage once
 * initialized and rereads the command table. drawTiledBackground separately covers an area with a
 * repeated tile, aligned by a layout code.
 */
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCCoil extends Screen
{
    private Stage2 loadStage;
    private Stage2 activeStage;
    private Stage2 nextStage;
    private boolean initialized;
    private boolean loading;
    private int stepCount;
    private int stepIndex;
    private int progress;
    private boolean dataLoaded;
    private BitmapFont headerLabel;
    private BitmapFont bodyLabel;
    private BitmapFont footerLabel;
    private Frame tileImage;
    private static int barY;
    private static int barHeight;

    public final void update(int delta)
    {
        // The first call only arms loading and returns. Calls two to seven each run one step, and
        // the eighth sets initialized, so the stage gets no updates before the ninth call.
        if (!initialized)
        {
            if (!loading)
            {
                // Must equal the number of switch cases (0 to 5); it is also the divisor for the
                // loading-phase percentage in paintLoading.
                stepCount = 6;
                stepIndex = 0;
                loading = true;
                return;
            }

            if (stepIndex < stepCount)
            {
                switch (stepIndex)
                {
                case 0: ImageBank.loadPalettes(); break;

                case 1:
                    // If any load here throws IOException, the remaining label setup is skipped
                    // and the step still counts as done.
                    try
                    {
                        Font normalFont = null;
                        Font boldFont = null;
                        Font mediumBoldFont = null;
                        Frame headerFrame = ImageBank.loadFrame(65552);
                        Frame bodyFrame = ImageBank.loadFrame(65551);
                        Frame footerFrame = ImageBank.loadFrame(65550);
                        // fall back to system fonts when no bitmap font image is available
                        if (headerFrame == null)
                        {
                            normalFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                        }
                        if (bodyFrame == null)
                        {
                            boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
                        }
                        if (footerFrame == null)
                        {
                            mediumBoldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                        }
                        // Each label gets either its bitmap frame plus a matching asset, or a null
                        // asset and the system font chosen above.
                        headerLabel = new BitmapFont(headerFrame, headerFrame != null ? Canvas.loadAsset(65540) : null, normalFont, 0, -1);
                        bodyLabel = new BitmapFont(bodyFrame, bodyFrame != null ? Canvas.loadAsset(65539) : null, boldFont, 16777215, 0);
                        footerLabel = new BitmapFont(footerFrame, footerFrame != null ? Canvas.loadAsset(65538) : null, mediumBoldFont, 16776960, 0);
                        ItemList.footerLabel = footerLabel;
                        ItemList.headerLabel = headerLabel;
                        ItemList.bodyLabel = bodyLabel;
                        // The body label also becomes the canvas default font.
                        Canvas.setFont(bodyLabel);
                    }
                    catch (IOException e)
                    {
                    }
                    break;

                case 2:
                    Sprite headerSprites = new Sprite(new int[] {65557, 65559, 65558});
                    Sprite bodySprites = new Sprite(new int[] {65560, 65562, 65561});
                    ItemList.headerSprites = headerSprites;
                    ItemList.bodySprites = bodySprites;
                    ItemList.headerHeight = 0;
                    // Header row height is the tallest frame over all animations plus 2; for
                    // example, frame heights 10, 12 and 11 give 14.
                    for (int i = 0; i < headerSprites.getAnimationCount(); i++)
                    {
                        headerSprites.setAnimation(i, -1, true);
                        ItemList.headerHeight = Math.max(ItemList.headerHeight, headerSprites.getFrameHeight() + 2);
                    }
                    ItemList.bodyHeight = 0;
                    for (int i = 0; i < bodySprites.getAnimationCount(); i++)
                    {
                        bodySprites.setAnimation(i, -1, true);
                        ItemList.bodyHeight = Math.max(ItemList.bodyHeight, bodySprites.getFrameHeight() + 2);
                    }
                    ItemList.titleBar = new Sprite(ImageBank.openSheet(131234, true));
                    break;

                // Needs the three labels from step 1, so step 1 must come first.
                case 3: loadStage = new Stage2(65536, new Difficulty(this, footerLabel, headerLabel, bodyLabel)); break;

                case 4: loadResources(); break;

                // getPendingCount is re-read on every pass of the loop.
                case 5: for (int i = 0; i < ImageBank.getPendingCount(); i++) { ImageBank.loadNextPending(); } break;

                default: break;
                }
                // Incremented after the step runs, so paintLoading's percentage counts completed
                // steps only.
                stepIndex++;
            }
            else
            {
                initialized = true;
                loading = false;
                // Only nextStage is set here; activeStage picks it up on the next update, so paint
                // draws nothing until then.
                nextStage = loadStage;
                start();
            }
            return;
        }

        // A changed nextStage becomes active at the start of an update, before that update is
        // passed on to it.
        if (nextStage != activeStage)
        {
            activeStage = nextStage;
        }

        if (activeStage != null)
        {
            activeStage.update(delta);
            // Once progress holds -1 it is never refreshed again, and paintLoading switches from
            // the bar to the stage overlay.
            if (progress != -1)
            {
                progress = activeStage.getProgress();
            }
        }
    }

    private void loadResources()
    {
        // Guards against rereading the table; show clears the flag to force a reread.
        if (dataLoaded) {
            return;
        }
        int offset = 0;
        DataReader reader = Canvas.loadAsset(1114277);
        int count = reader.length();
        try
        {
            // each record is 11 bytes long
            while (offset < count)
            {
                // The 11 bytes are a 1-byte command id, a 4-byte label text id, a 1-byte flag, a
                // 4-byte image id and a 1-byte type.
                int commandId = reader.readByte();
                int labelTextId = reader.readInt();
                // Any flag value other than 1 selects a direct Frame instead of the image bank.
                int useImageBank = reader.readByte() == 1 ? 1 : 0;
                int imageId = reader.readInt();
                int type = reader.readByte();

                // offset counts consumed bytes against the asset length. A truncated last record
                // ends the loop via EOFException, and the commands added before it remain.
                offset += 11;

                Frame frame = null;
                // An imageId of -1 still adds the command, with a null icon.
                if (imageId != -1)
                {
                    if (useImageBank != 0)
                    {
                        frame = ImageBank.loadFrame(imageId);
                    }
                    else
                    {
                        frame = new Frame(imageId);
                    }
                }

                Image icon = null;
                if (frame != null)
                {
                    icon = frame.image;
                }
                Canvas.addCommand(commandId, labelTextId, icon, type);
            }
        }
        catch (EOFException eof)
        {
        }
        // Set even after an EOFException, so a partial table is not reread.
        dataLoaded = true;
    }

    public final void paint(javax.microedition.lcdui.Graphics g)
    {
        if (activeStage != null)
        {
            activeStage.paint(g);
        }
    }

    public final void paintLoading(javax.microedition.lcdui.Graphics g)
    {
        Painter painter = Canvas.getPainter();
        painter.setGraphics(g);
        if (loading)
        {
            // Steps map to 0–50 percent; for example, stepIndex 3 of 6 gives 25.
            drawProgressBar(stepIndex * 50 / stepCount);
            return;
        }
        if (activeStage != null)
        {
            if (progress != -1)
            {
                // The stage's progress is halved into the upper half; for example, progress 60
                // gives 50 + 30 = 80.
                drawProgressBar(50 + (progress >> 1));
                return;
            }
            activeStage.paintOverlay(g);
        }
    }

    public final void handlePointer(int x, int y)
    {
        if (loading)
        {
            return;
        }
        if (activeStage != null)
        {
            activeStage.handlePointer(x, y);
        }
    }

    public final void handleEvent(int event)
    {
        if (loading)
        {
            return;
        }
        if (activeStage != null)
        {
            // Only events 1, 5 and 4 are passed on; other events are ignored.
            if (event == 1)
            {
                activeStage.pause();
                return;
            }
            if (event == 5)
            {
                activeStage.resume();
                return;
            }
            if (event == 4)
            {
                activeStage.sizeChanged();
            }
        }
    }

    public final void show(int mode)
    {
        // loadStage is only created in step 3, so the reset is only safe to call once initialized.
        if (initialized)
        {
            loadStage.reset();
        }
        Canvas.setMode(mode);
        dataLoaded = false;
        loadResources();
    }

    private static void drawProgressBar(int percent)
    {
        Painter painter = Canvas.getPainter();
        painter.setClip(0, 0, Canvas.getWidth(), Canvas.getHeight());
        painter.setColor(16777215);
        painter.fillRect(0, 0, Canvas.getWidth(), Canvas.getHeight());

        // Bar geometry is computed on the first draw and kept in static fields. Height is 8/208 of
        // screen height, at least 5; for example, height 320 gives 2560 / 208 = 12 and barY (320 -
        // 12) >> 1 = 154.
        if (barHeight == 0)
        {
            barHeight = (Canvas.getHeight() << 3) / 208;
            if (barHeight < 5) barHeight = 5;
            barY = (Canvas.getHeight() - barHeight) >> 1;
        }

        // The bar spans half the screen width (88 of 176). The fill is inset 2 on each side, so
        // barWidth 88 at 25 percent fills 84 * 25 / 100 = 21.
        int barWidth = Canvas.getWidth() * 88 / 176;
        int barX = (Canvas.getWidth() - barWidth) >> 1;
        int barH = barHeight;
        int filledWidth = (barWidth - 4) * percent / 100;

        painter.setColor(0);
        painter.drawRect(barX, barY, barWidth - 1, barH - 1);
        painter.fillRect(barX + 2, barY + 2, filledWidth, barH - 4);
    }

    public final void drawTiledBackground(javax.microedition.lcdui.Graphics g, int areaWidth, int areaHeight, int layout)
    {
        Painter painter = Canvas.getPainter();
        // The tile frame is created on first use and reused afterwards.
        if (tileImage == null)
        {
            tileImage = new Frame(65537);
        }

        int startX = 0;
        int startY = 0;
        int tileSize = tileImage.getSize();
        int screenWidth = Canvas.getWidth();
        int screenHeight = Canvas.getHeight();
        int effectiveWidth = screenWidth + (areaWidth << 1);

        if (layout == 1 || layout == 0)
        {
            // Shift binds looser than minus, so this is (tileSize - areaWidth % tileSize) >> 1.
            // For example, tile 16 and width 100 give 100 % 16 = 4 and (16 - 4) >> 1 = 6, so
            // startX is -6, one further left when areaWidth - screenWidth is odd.
            startX = -(tileSize - areaWidth % tileSize >> 1);
            if (((areaWidth - screenWidth) & 1) != 0)
            {
                startX--;
            }
        }
        else if (layout == 2)
        {
            startX = -(tileSize - effectiveWidth % tileSize >> 1);
        }
        else if (layout == 3)
        {
            // Layout 3 moves further left by the remainder of effectiveWidth minus areaWidth
            // modulo the tile size. Layout codes other than 0 to 3 leave both starts at 0.
            int remainder = effectiveWidth - areaWidth;
            int mod = remainder % tileSize;
            startX = -mod - (tileSize - effectiveWidth % tileSize >> 1);
        }

        // Centres the tile grid against the screen height, using the same precedence as above.
        int vertOffset = tileSize - screenHeight % tileSize >> 1;
        if (layout == 2 || layout == 3)
        {
            startY = -vertOffset;
        }
        else if (layout == 0)
        {
            // Layout 0 aligns rows to the area's bottom. For example, tile 16, area 100 and screen
            // 208 give vertOffset 8 and startY -16 + 92 % 16 = -4.
            if (tileSize > areaHeight)
            {
                startY = areaHeight - tileSize - vertOffset;
            }
            else
            {
                startY = -tileSize + (areaHeight - vertOffset) % tileSize;
            }
        }
        else if (layout == 1)
        {
            startY = -((screenHeight + vertOffset) % tileSize);
        }

        // Drawing runs two tiles past the area, so negative start offsets still cover the right
        // and bottom edges.
        int maxX = areaWidth + (tileSize << 1);
        int maxY = areaHeight + (tileSize << 1);
        for (int x = 0; x < maxX; x += tileSize)
        {
            for (int y = 0; y < maxY; y += tileSize)
            {
                painter.drawFrame(tileImage, startX + x, startY + y, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
