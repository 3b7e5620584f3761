import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders the story dialog box (portrait, two text rows, red-highlighted characters and a blinking
 * key prompt) and loads the UI images; both dialog painters read the shared static stage,
 * frameCounter, largeFont and buttonImages.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private int threshold = 128;
    private static boolean loading = false;
    private String[] helpLines = null;
    private int stage2 = 0;
    public static int stage = 0;
    private int currentLine;
    private String[] dialogLines;
    private static Image[] buttonImages = null;
    private Image[] hudImages;
    private Image[] backgroundImages;
    private Image backgroundImage;
    private Image bottomBadge;
    private Image dzHeadImage;
    private Image jgHeadImage;
    private Image qrzHeadImage;
    private Image bossImage;
    public static Font largeFont;
    public static int frameCounter = 0;
    /**
     * Each entry is a flat character position in the dialog text, split into a row (index divided
     * by the length of dialogLines[0]) and a column (the remainder); with a 10-character first
     * line, entry 23 means row 2, column 3.
     */
    private int[] highlightIndexes;
    private Image backBuffer;
    private boolean bonusShown;
    private int bossPhase;
    private int difficulty2;

    /**
     * With bonusShown set, a boss panel is drawn only when difficulty2 is not 2, and nothing at
     * all when it is; otherwise the normal dialog is drawn, and both paths clear loading.
     */
    private void drawDialog(Graphics g2, int x, int y) {

        if (bonusShown) {
            if (difficulty2 != 2) {
                drawPanel(g2, 8, 48, 224, 224);
                g2.setColor(0);
                g2.drawImage(bossImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                g2.setColor(0);
                g2.drawString("\u63095\u952e\u7ee7\u7eed", 120, 250, Graphics.HCENTER | Graphics.TOP);
            }

        } else {
            // Portraits are right-aligned with their bottom edge at y 255, so they overlap the
            // panel top at 250 by 5 pixels; the stage and stage2 tests pick at most one portrait
            // per frame, and some combinations draw none.
            if (stage == 0) {
                g2.drawImage(jgHeadImage, 240 - jgHeadImage.getWidth(), (255) - jgHeadImage.getHeight(), 0);
            }
            if (stage == 1 && stage2 != 2 && stage2 != 3) {
                g2.drawImage(qrzHeadImage, 240 - qrzHeadImage.getWidth(), (255) - qrzHeadImage.getHeight(), 0);
            }
            if (stage == 2 && stage2 == 2) {
                g2.drawImage(dzHeadImage, 240 - dzHeadImage.getWidth(), (255) - dzHeadImage.getHeight(), 0);
            }
            if (stage == 3 && stage2 == 2) {
                g2.drawImage(qrzHeadImage, 240 - qrzHeadImage.getWidth(), (255) - qrzHeadImage.getHeight(), 0);
            }
            if (stage == 3 && stage2 == 0 && bossPhase == 0) {
                g2.drawImage(dzHeadImage, 240 - dzHeadImage.getWidth(), (255) - dzHeadImage.getHeight(), 0);
            }
            if (stage == 3 && stage2 == 1) {
                g2.drawImage(dzHeadImage, 240 - dzHeadImage.getWidth(), (255) - dzHeadImage.getHeight(), 0);
            }
            drawPanel(g2, 0, 250, 240, 64);
            g2.setColor(0xFFFFFF);
            // A second row is drawn only while another line follows, so currentLine + 1 never
            // indexes past the array; on the last line only the top row appears.
            if (currentLine < dialogLines.length - 1) {
                g2.drawString(dialogLines[currentLine], 6, 257, 0);
                g2.drawString(dialogLines[currentLine + 1], 6, 279, 0);
            } else {
                g2.drawString(dialogLines[currentLine], 6, 257, 0);
            }
            if (highlightIndexes != null) {
                g2.setColor(0xFF0000);
                for (int i2 = 0; i2 < highlightIndexes.length; i2++) {

                    // The highlighted character is redrawn in red over the white text at x = 6 +
                    // column * charWidth of one wide glyph, which assumes every character is that
                    // wide; for column 3 and a 16-pixel glyph it lands at x 54.
                    if (currentLine == highlightIndexes[i2] / dialogLines[0].length()) {
                        g2.drawString(dialogLines[currentLine].charAt(highlightIndexes[i2] % dialogLines[0].length())
                                + "", 6
                                + (highlightIndexes[i2] % dialogLines[0].length()) *
                                largeFont.charWidth('陶'), 257, 0);
                    }
                    // Entries whose row equals currentLine + 1 go on the lower row at y 279, and
                    // entries for any other row are skipped.
                    if (currentLine + 1 == highlightIndexes[i2] /
                            dialogLines[0].length()) {
                        g2.drawString(dialogLines[currentLine + 1]
                                .charAt(highlightIndexes[i2] %
                                        dialogLines[0].length()) + "", 6 +
                                (highlightIndexes[i2] %
                                        dialogLines[0].length()) * largeFont
                                .charWidth('陶'), 279, 0);
                    }
                }
            }

            // The prompt's offset of 250 puts the button at y 301, below the panel.
            drawPromptLabel(g2, "5", 250);
        }

        loading = false;
    }

    /**
     * Same layout as the normal dialog shifted 30 pixels up (panel at 220, rows at 227 and 249),
     * showing a portrait only for stage 0 and having no bonus path.
     */
    private void drawCompactDialog(Graphics g2, int x, int y) {
        if (stage == 0) {
            g2.drawImage(jgHeadImage, 240 - jgHeadImage.getWidth(),
                    (225) - jgHeadImage.getHeight(), 0);
        }
        drawPanel(g2, 0, 220, 240, 64);
        g2.setColor(0xFFFFFF);
        if (currentLine < dialogLines.length - 1) {
            g2.drawString(dialogLines[currentLine], 6, 227, 0);
            g2.drawString(dialogLines[currentLine + 1], 6, 249, 0);
        } else {
            g2.drawString(dialogLines[currentLine], 6, 227, 0);
        }

        if (highlightIndexes != null) {
            g2.setColor(0xFF0000);
            for (int i2 = 0; i2 < highlightIndexes.length; i2++) {

                if (currentLine == highlightIndexes[i2] / dialogLines[0].length()) {
                    g2.drawString(dialogLines[currentLine].charAt(highlightIndexes[i2] % dialogLines[0].length()) + "", 6
                            + (highlightIndexes[i2] % dialogLines[0].length()) *
                            largeFont.charWidth('陶'), 227, 0);
                }
                if (currentLine + 1 == highlightIndexes[i2] / dialogLines[0].length()) {
                    g2.drawString(dialogLines[currentLine + 1].charAt(highlightIndexes[i2] % dialogLines[0].length()) + "", 6
                            + (highlightIndexes[i2] % dialogLines[0].length()) * largeFont.charWidth('陶'), 249, 0);
                }
            }
        }

        drawPromptLabel(g2, "5", 220);
        loading = false;
    }

    // Blinking key prompt: alternates button frames every two ticks.
    private static void drawPromptLabel(Graphics g2, String str, int offsetY) {


        // Anchor 20 is TOP|LEFT; frameCounter / 2 % 2 yields 0 for counts 0 and 1 and 1 for counts
        // 2 and 3, and the label drawn with buttonImages[2] moves down 2 pixels on the second
        // frame, so buttonImages must hold at least three images.
        g2.drawImage(buttonImages[frameCounter / 2 % 2],
                (240 - buttonImages[0].getWidth()) / 2,
                offsetY + 45 + 6, 20);
        GraphicsUtil.drawImageString(g2, str, buttonImages[2], (240 - buttonImages[0].getWidth()) / 2 + 4, offsetY + 45 + 2 * (frameCounter / 2 % 2) + 2 + 6);

    }

    /**
     * Loads are interleaved with easeShakeAndRepaint calls so the screen keeps updating while
     * images load; any exception stops loading at that point, leaves later fields unset and skips
     * enterState.
     */
    private void loadImages() {

        try {
            easeShakeAndRepaint();
            hudImages = new Image[6];
            // Loads mis0.png through mis5.png, one per array slot.
            for (int i2 = 0; i2 < hudImages.length; i2++) {
                hudImages[i2] = GraphicsUtil
                        .loadImage("/ui/mis" + i2 + ".png");
            }


            easeShakeAndRepaint();

            easeShakeAndRepaint();
            easeShakeAndRepaint();
            backBuffer = GraphicsUtil.loadImage("/ui/select.png");

            easeShakeAndRepaint();
            easeShakeAndRepaint();
            backgroundImages = new Image[9];
            // Loads qb0.png through qb8.png into the nine slots.
            for (int i3 = 0; i3 < backgroundImages.length; i3++) {
                backgroundImages[i3] = GraphicsUtil.loadImage("/ui/qb" + i3 + ".png");
            }

            easeShakeAndRepaint();

            backgroundImage = GraphicsUtil.loadImage("/ui/sale.png");
            bottomBadge = GraphicsUtil.loadImage("/ui/equie.png");

            easeShakeAndRepaint();


            easeShakeAndRepaint();

            easeShakeAndRepaint();

            // The state change happens only after every image above has loaded without throwing.
            enterState(0x06);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }
}
