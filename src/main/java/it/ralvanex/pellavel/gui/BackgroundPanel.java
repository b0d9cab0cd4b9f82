package it.ralvanex.pellavel.gui;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * A panel painted with an image resource, stretched to the panel's size or at its own size.
 */
public class BackgroundPanel extends JPanel {

    private final Image image;
    private final boolean stretch;

    public BackgroundPanel(String imageResource, boolean stretch) {
        // A name without a leading "/" resolves relative to this class's package.
        this.image = new ImageIcon(BackgroundPanel.class.getResource(imageResource)).getImage();
        this.stretch = stretch;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (stretch) {
            // Stretching ignores the image's aspect ratio.
            g.drawImage(image, 0, 0, getWidth(), getHeight(), this);
        } else {
            // The panel as observer repaints it once an image still loading completes.
            g.drawImage(image, 0, 0, this);
        }
    }
}
