/*
 * Builds a title bar as a JPanel with the frame icon on the west side, the title label in the
 * centre and a group of window buttons on the east side. The bit mask passed to the constructor
 * picks which of the iconify, maximize and close buttons exist. Each button fires its action
 * command string to listeners attached through addActionListener. The buttons never take keyboard
 * focus.
 */
package com.ibm.jgraph;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
   This is a title bar panel with optional minimize, maximize
   and close buttons.
*/
public class FrameTitlePanel extends JPanel {

    static {
        MetalLookAndFeel laf = new MetalLookAndFeel();
        laf.getDefaults();
    }

    private static final long serialVersionUID = 7515822434461404359L;
    /**
     * Action command strings set on the buttons, so one shared listener can tell which button
     * fired by reading getActionCommand().
     */
    public static final String MINIMIZE = "minimize";
    public static final String MAXIMIZE = "maximize";
    public static final String CLOSE = "close";
    /**
     * Bit flags combined with OR in the constructor's buttons argument; for example
     * MINIMIZE_BUTTON | CLOSE_BUTTON = 6 creates the iconify and close buttons but no maximize
     * button.
     */
    public static final int MAXIMIZE_BUTTON = 1;
    public static final int MINIMIZE_BUTTON = 2;
    public static final int CLOSE_BUTTON = 4; 
    public static final int NO_BUTTON = 0; 
    private int buttons;
    /**
     * One empty border instance shared by every button this class creates.
     */
    private final static Border handyEmptyBorder = new EmptyBorder(0,0,0,0);

    // Title Pane UI components
    JButton iconButton;
    JButton maxButton;
    JButton closeButton;
    JLabel frameIconLabel;
    JLabel frameLabel;

    boolean leftToRight = true;
    int buttonsWidth = 0;
    int interButtonSpacing = 2;

    public FrameTitlePanel (String title,Icon icon, int buttons) {
        this.buttons = buttons;

        // Must run after this.buttons is assigned, because createButtonGroup reads the mask
        // through isIconifiable, isMaximizable and isClosable.
        JPanel titlePaneButtons = createButtonGroup();
        JPanel titleAndBumps = createTitleAndBumps(title);
		
        this.setLayout(new BorderLayout());
        this.add(titlePaneButtons, BorderLayout.EAST);
        frameIconLabel = new JLabel(icon);
        frameIconLabel.setBorder(new EmptyBorder(5,5,5,5));
        this.add(frameIconLabel,BorderLayout.WEST);
        this.add(titleAndBumps,BorderLayout.CENTER);
    }

    private JPanel createTitleAndBumps(String title) {
        // create all the elements
        JPanel titleAndBumps = new JPanel();
        titleAndBumps.setLayout(new BorderLayout());
        frameLabel = new JLabel(title);
        frameLabel.setBorder(new EmptyBorder(5,5,5,5));

        titleAndBumps.add(frameLabel,BorderLayout.WEST);
        // Sets the font of this outer panel, not of frameLabel, from the InternalFrame.font entry
        // of the current look-and-feel defaults.
        this.setFont(UIManager.getFont("InternalFrame.font"));

        return titleAndBumps;
    }
	
    private JPanel createButtonGroup() {
        // create all the elements
        JPanel buttonGroup = new JPanel();
        buttonGroup.setLayout(new FlowLayout());
		
        // Icons come from UIManager under the InternalFrame keys; a key missing from the defaults
        // yields a null icon and a button with no picture.
        if ( isIconifiable() ) {
            iconButton = createNoFocusButton(
                (Icon)UIManager.get("InternalFrame.minimizeIcon"),
                MINIMIZE,"Iconify");
            buttonGroup.add(iconButton);
        }

        if ( isMaximizable() ) {
            maxButton = createNoFocusButton(
                (Icon)UIManager.get("InternalFrame.maximizeIcon"),
                MAXIMIZE,"Maximize");
            buttonGroup.add(maxButton);
        }

        if ( isClosable() ) {
            closeButton = createNoFocusButton(
                (Icon)UIManager.get("InternalFrame.closeIcon"),
                CLOSE,"Close");
            buttonGroup.add(closeButton);
        }

        return buttonGroup;
    }

    /**
     * The toolTip argument becomes only the accessible name; no visible tooltip is set on the
     * button.
     */
    private JButton createNoFocusButton(Icon icon,String actionKey,String toolTip) {
        JButton button = new NoFocusButton(icon);
        button.putClientProperty("paintActive",Boolean.TRUE);
        button.setBorder(handyEmptyBorder);
        button.setOpaque(false);
        button.setFocusPainted(false);
        button.setActionCommand(actionKey);
        button.getAccessibleContext().setAccessibleName(toolTip);
		
        return button;
    }

    private boolean isClosable() {
        // True when the CLOSE_BUTTON bit (4) is set in the mask, whatever the other bits are.
        if ( (buttons & CLOSE_BUTTON) != 0 )
            return true;
        else 
            return false;
    }

    private boolean isMaximizable() {
        if ( (buttons & MAXIMIZE_BUTTON) != 0 )
            return true;
        else 
            return false;
    }

    private boolean isIconifiable() {
        if ( (buttons & MINIMIZE_BUTTON) != 0 )
            return true;
        else 
            return false;
    }

    private boolean isSelected() {
        return true;
    }
	
    /**
     * Attaches the same listener to every button that was created and skips absent ones, which are
     * null. Calling this twice with one listener registers it twice on each button.
     */
    public void addActionListener(ActionListener acl) {
        if ( iconButton!=null )
            iconButton.addActionListener(acl);
        if ( maxButton!=null )
            maxButton.addActionListener(acl);
        if ( closeButton!=null )
            closeButton.addActionListener(acl);
    }


    // We can't be focused
    private static class NoFocusButton extends JButton {

        public NoFocusButton(Icon image) {
            super(image);
            this.setFocusPainted(false);
        }
	
        public NoFocusButton() {
            this.setFocusPainted(false);
        }
	
        /**
         * Keeps keyboard focus traversal from stopping on title bar buttons.
         */
        public boolean isFocusTraversable() {
            return false;
        }
	
        /**
         * Empty on purpose, so programmatic focus requests are ignored.
         */
        public void requestFocus() {
        }
	
        /**
         * Together with isContentAreaFilled, only the icon is drawn and the title bar background
         * shows through.
         */
        public boolean isOpaque() {
            return false;
        }
	
        public boolean isContentAreaFilled() {
            return false;
        }
    }
}
