/*
 * Builds a print dialog for a GraphCanvas and drives printing from it. The constructor only stores
 * the canvas, the owner frame and whether selection printing is allowed. addNotify builds every
 * control after the native peer exists, so the widget fields stay null until the dialog is first
 * realized. Two radio groups (scope: All, View area, Selection box; pages: Single or Multiple)
 * feed GroupItem, which makes the PreviewCanvas recompute, and getPrintType, which turns them into
 * one of six print-type codes. Print, Cancel, Escape and window close all end in hiding the
 * dialog; Print and Cancel also reset the canvas flags and repaint.
 */
package com.ibm.jgraph;

import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.PrintJob;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Implements the listener interfaces so it can add itself as the key listener on its controls; its
 * actionPerformed and stateChanged bodies are empty, and button clicks are handled by the inner
 * Action class instead.
 */
class PrintDialog extends JDialog implements ActionListener, ChangeListener, KeyListener 
{

   JButton printButton;
   JButton cancelButton;
   JButton helpButton;

   JLabel horizontalLabel;
   JLabel verticleLabel;
   JLabel footerLabel;

   ButtonGroup checkboxGroup;
   ButtonGroup pagecheckboxGroup;

   /**
    * Single page and Multiple pages share pagecheckboxGroup; All, View area and Selection box
    * share checkboxGroup. A user can pick only one button from each group, and getPrintType
    * combines the two picks.
    */
   JRadioButton singlePageRadioButton;
   JRadioButton multiplePagesRadioButton;
   JRadioButton currentPageRadioButton;
   JRadioButton allRadioButton;
   JRadioButton selectionBoxRadioButton;

   JCheckBox printShadingCheckBox;
   JCheckBox modelNameCheckBox;
   JCheckBox timeStampCheckBox;
   JCheckBox pageNumberCheckBox;
  
   JPanel pagesBorderPanel;
   JPanel multiplepagesLayoutBorderPanel;
   JPanel printBorderPanel;
   JPanel optionsBorderPanel;
   JPanel previewBorderPanel;

   /**
    * Shows the preview; GroupItem sends it a new page count and layout code on every scope,
    * page-mode or shading change.
    */
   PreviewCanvas oPreviewCanvas;

   /**
    * Owner frame, kept so the platform print job can be parented to it in printDialogPrinting.
    */
   private JFrame frame;
   private GraphCanvas graphCanvas;

   /**
    * Print-type codes returned by getPrintType and passed to GraphCanvas.setPrintPosition.
    * getPrintType returns the SP codes when Single page is selected and the MP codes when Multiple
    * pages is.
    */
   public static final int SPENTIRECANVAS = 0;
   public static final int SPCURRENTVIEW = 1;
   public static final int MPENTIRECANVAS = 2;
   public static final int MPCURRENTVIEW = 3;
   public static final int SPSELECTIONAREA = 4;
   public static final int MPSELECTIONAREA = 5;

   /**
    * Decides whether the Selection box radio button is enabled. It is read in addNotify, so it
    * must be set before the dialog is first made displayable.
    */
   private boolean selectionRadio;

   /**
    * Stores state and sets size and title only; all controls are created later in addNotify, so
    * nothing here may touch the widget fields.
    */
   public PrintDialog(GraphCanvas graphCanvas, JFrame frame, boolean modal, String modelName, String modelFileName, boolean selectionRadio) {

      super(frame,modal);

      int frameWidth  = 600;
      int frameHeight = 560;

      this.selectionRadio = selectionRadio;

      this.graphCanvas = graphCanvas;
      this.frame = frame;

      // Width is the insets plus 600. Height is the insets plus 560 plus 160, because the second
      // plus sign is a unary plus. With zero insets this gives a 600 by 720 dialog.
      this.setSize(getInsets().left + getInsets().right + frameWidth, getInsets().top + getInsets().bottom + frameHeight +
                   + 160);

      // Title is built as model name, file name and "Print" joined by " - ", for example "Net -
      // net.gph - Print".
      this.setTitle(modelName + " - " + modelFileName + " - Print");

   }

   /**
    * Sets only grid cell, span and weights. Insets, fill and anchor keep whatever the caller last
    * put in gbc, so callers that reuse one constraints object set those three fields again after
    * each call.
    */
   void buildConstraints(GridBagConstraints gbc, int gx, int gy, int gw, int gh, double wx, double wy) {
      gbc.gridx = gx;
      gbc.gridy = gy;
      gbc.gridwidth = gw;
      gbc.gridheight = gh;
      gbc.weightx = wx;
      gbc.weighty = wy;
    }

   /**
    * Only hides the dialog. Unlike printDialogCancel, it leaves the canvas's print-selection and
    * page-drawing flags as they are and does not repaint.
    */
   void printDialogClosing(WindowEvent event) 
   {
       setVisible(false);
   }

     void printDialogPrinting(ActionEvent event) 
     {

        // The toolkit shows the platform print dialog and returns null if the user cancels it. In
        // that case no page is drawn, but the dialog is still closed through printDialogCancel
        // below.
        PrintJob pj = Toolkit.getDefaultToolkit().getPrintJob(frame,"Print Test", null);

        if (pj != null) {

           // Stored on the canvas before any page is drawn, so every page of this job is drawn
           // with the same stamp.
           graphCanvas.setTimeStamp(new SimpleDateFormat("MM dd h:mm yyyy").format(new Date()));
           // Print state stays on until after pj.end, so every page drawn below is rendered in
           // print mode.
           graphCanvas.setPrintState(true);
           Graphics pg = pj.getGraphics();
           int printType = getPrintType();
           // The zoom factor is computed from the job itself before any page position is set.
           graphCanvas.setPrintZoomFactor(pj);

           // Each case first tells the canvas which region and page cell to draw, then prints into
           // the job's Graphics. An unknown type prints nothing but still ends the job.
           switch (printType) {
              case SPENTIRECANVAS: 
              {
                 graphCanvas.setPrintPosition(SPENTIRECANVAS,1,1);
                 graphCanvas.print(pg);
                 // In AWT printing, disposing a page's Graphics sends that page to the job.
                 pg.dispose();
                 break;
              }
              case SPCURRENTVIEW: 
              {
                 graphCanvas.setPrintPosition(SPCURRENTVIEW,1,1);
                 graphCanvas.print(pg);
                 pg.dispose();
                 break;
              }
              case MPENTIRECANVAS: 
              {
                 // Rows are the outer loop and columns the inner one, and setPrintPosition
                 // receives column j then row i. getVerticlePages and getHorizontalPages both
                 // return 1, so for now this draws the single cell (1,1).
                 for (int i=1; i<=getVerticlePages(); i++) {
                    for (int j=1; j<=getHorizontalPages(); j++) {
                       graphCanvas.setPrintPosition(MPENTIRECANVAS,j,i);
                       graphCanvas.print(pg);
                       pg.dispose();
                       // A fresh Graphics from the job starts the next page; reusing the disposed
                       // one would draw nothing.
                       pg = pj.getGraphics();
                    }
                 }
                 break;
              }
              case MPCURRENTVIEW: 
              {
                 // Same page walk as the entire-canvas case, but the canvas is told to print its
                 // current view.
                 for (int i=1; i<=getVerticlePages(); i++) {
                    for (int j=1; j<=getHorizontalPages(); j++) {
                       graphCanvas.setPrintPosition(MPCURRENTVIEW,j,i);
                       graphCanvas.print(pg);
                       pg.dispose();
                       pg = pj.getGraphics();
                    }
                 }
                 break;
              }
              case SPSELECTIONAREA: 
              {
                 graphCanvas.setPrintPosition(SPSELECTIONAREA,1,1);
                 graphCanvas.print(pg);
                 pg.dispose();
                 break;
              }
              case MPSELECTIONAREA: 
              {
                 // Same page walk again, this time over the selection area. It is reachable only
                 // when the Selection box button was enabled and chosen.
                 for (int i=1; i<=getVerticlePages(); i++) {
                    for (int j=1; j<=getHorizontalPages(); j++) {
                       graphCanvas.setPrintPosition(MPSELECTIONAREA,j,i);
                       graphCanvas.print(pg);
                       pg.dispose();
                       pg = pj.getGraphics();
                    }
                 }
                 break;
              }
              default: 
              {
                 break;
              }

           } 

           // Finishes the job and releases it; no more pages can be added after this.
           pj.end();

           // The canvas is taken out of print state first. Then fonts and images are passed
           // through their managers again and positions are reset, so later screen drawing does
           // not use print-time settings.
           graphCanvas.setPrintState(false);
           FontManager.get().changeFonts(graphCanvas);
           ImageManager.instance().changeImages(graphCanvas);
           graphCanvas.resetPositions();

        }

        // Runs whether or not a job was obtained, so the dialog always hides and the canvas flags
        // are cleared after Print.
        printDialogCancel(event);

     }

     /**
      * Hides the dialog, then clears the canvas's print-selection and page-drawing flags and
      * repaints so the canvas drops any print-only overlay. Escape in keyReleased repeats these
      * same steps.
      */
     void printDialogCancel(ActionEvent event) 
     {
        setVisible(false);
        graphCanvas.setPrintSelectionArea(false);
        graphCanvas.setDrawPages(false);
        graphCanvas.repaint();
     }

     /**
      * Builds the whole layout once the peer exists. The content pane grid is: Print panel in row
      * 0 across two columns, Single page in row 1, Multiple pages in row 2, layout panel in row 3,
      * Options panel in column 1 spanning rows 1 to 3, Preview in row 4, and buttons at column 1,
      * row 5.
      */
     public void addNotify() 
     {

        super.addNotify();

        GridBagLayout gridbag = new GridBagLayout();
        getContentPane().setLayout(gridbag);
        GridBagConstraints gbc = new GridBagConstraints();

        // print border panel

        buildConstraints(gbc, 0, 0, 1, 1, 1.0, 1.0);
        gbc.insets = new Insets(0,20,0,0);
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        GridBagLayout borderPanelGridbag = new GridBagLayout();
        printBorderPanel = new JPanel(borderPanelGridbag);
        TitledBorder printBorder = new TitledBorder("Print");
        printBorderPanel.setBorder(printBorder);
        // These later settings replace the earlier ones, so the Print panel spans both columns of
        // row 0 and fills its cell.
        buildConstraints(gbc, 0, 0, 2, 1, 1.0, 1.0);
        gbc.insets = new Insets(0,0,0,0);
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.CENTER;
        gridbag.setConstraints(printBorderPanel, gbc);
        getContentPane().add(printBorderPanel);

        checkboxGroup = new ButtonGroup();
        GridBagConstraints gbcNew = new GridBagConstraints();
        buildConstraints(gbcNew, 0, 0, 1, 1, 1.0, 1.0);
        // All starts selected; together with Single page below, the initial print type is
        // SPENTIRECANVAS.
        allRadioButton = new JRadioButton("All",true); 
        gbcNew.insets = new Insets(10,20,0,0);
        gbcNew.fill = GridBagConstraints.NONE;
        gbcNew.anchor = GridBagConstraints.NORTHWEST;
        borderPanelGridbag.setConstraints(allRadioButton, gbcNew);
        printBorderPanel.add(allRadioButton);
        checkboxGroup.add(allRadioButton);

        GridBagConstraints gbcNew1 = new GridBagConstraints();
        buildConstraints(gbcNew1, 0, 1, 1, 1, 1.0, 1.0);
        currentPageRadioButton = new JRadioButton("View area",false); 
        gbcNew1.insets = new Insets(0,20,0,0);
        gbcNew1.fill = GridBagConstraints.NONE;
        gbcNew1.anchor = GridBagConstraints.NORTHWEST;
        borderPanelGridbag.setConstraints(currentPageRadioButton, gbcNew1);
        printBorderPanel.add(currentPageRadioButton);
        checkboxGroup.add(currentPageRadioButton);

        GridBagConstraints gbcNew3 = new GridBagConstraints();
        buildConstraints(gbcNew3, 0, 2, 1, 1, 1.0, 1.0);
        selectionBoxRadioButton = new JRadioButton("Selection box",false); 
        gbcNew3.insets = new Insets(0,20,0,0);
        gbcNew3.fill = GridBagConstraints.NONE;
        gbcNew3.anchor = GridBagConstraints.NORTHWEST;
        borderPanelGridbag.setConstraints(selectionBoxRadioButton, gbcNew3);
        printBorderPanel.add(selectionBoxRadioButton);
		  // Disabled when the caller passed false. The button stays in the group but cannot be
		  // chosen, so the selection print types are never produced.
		  selectionBoxRadioButton.setEnabled(selectionRadio);
        checkboxGroup.add(selectionBoxRadioButton);

        // pages panel

        pagecheckboxGroup = new ButtonGroup();
        GridBagConstraints gbcNew2 = new GridBagConstraints();
        // Goes straight into the content pane, not into a titled panel, in row 1 under the Print
        // panel.
        buildConstraints(gbcNew2, 0, 1, 1, 1, 1.0, 1.0);
        singlePageRadioButton = new JRadioButton("Single page",true); 
        gbcNew2.insets = new Insets(0,20,0,0);
        gbcNew2.fill = GridBagConstraints.NONE;
        gbcNew2.anchor = GridBagConstraints.WEST;
        gridbag.setConstraints(singlePageRadioButton, gbcNew2);
        getContentPane().add(singlePageRadioButton);
        pagecheckboxGroup.add(singlePageRadioButton);

        GridBagConstraints gbcNew4 = new GridBagConstraints();
        buildConstraints(gbcNew4, 0, 2, 1, 1, 1.0, 1.0);
        multiplePagesRadioButton = new JRadioButton("Multiple pages",false); 
        gbcNew4.insets = new Insets(0,20,0,0);
        gbcNew4.fill = GridBagConstraints.NONE;
        gbcNew4.anchor = GridBagConstraints.NORTHWEST;
        gridbag.setConstraints(multiplePagesRadioButton, gbcNew4);
        getContentPane().add(multiplePagesRadioButton);
        pagecheckboxGroup.add(multiplePagesRadioButton);

        GridBagConstraints gbc1 = new GridBagConstraints();
        buildConstraints(gbc1, 0, 3, 1, 1, 1.0, 1.0);
        gbc1.insets = new Insets(0,20,0,0);
        gbc1.fill = GridBagConstraints.NONE;
        gbc1.anchor = GridBagConstraints.NORTHWEST;
        GridBagLayout multiplepagesLayoutGridbag = new GridBagLayout();
        multiplepagesLayoutBorderPanel = new JPanel(multiplepagesLayoutGridbag);
        // Holds the Horizontal and Vertical labels in row 3. Only their enabled state reacts to
        // the page mode.
        TitledBorder multiplepagesLayoutBorder = new TitledBorder("Mutiple pages - Layout");
        multiplepagesLayoutBorderPanel.setBorder(multiplepagesLayoutBorder);
        buildConstraints(gbc1, 0, 3, 1, 1, 1.0, 1.0);
        gbc1.insets = new Insets(0,0,0,0);
        gbc1.fill = GridBagConstraints.BOTH;
        gbc1.anchor = GridBagConstraints.CENTER;
        gridbag.setConstraints(multiplepagesLayoutBorderPanel, gbc1);
        getContentPane().add(multiplepagesLayoutBorderPanel);
 
        // layout horizontal

        horizontalLabel = new JLabel("Horizontal:");
        GridBagConstraints horizontalLabelGBC = new GridBagConstraints();
        buildConstraints(horizontalLabelGBC, 0, 0, 1, 1, 1.0, 1.0);
        horizontalLabelGBC.insets = new Insets(20,20,0,0);
        horizontalLabelGBC.fill = GridBagConstraints.NONE;
        horizontalLabelGBC.anchor = GridBagConstraints.NORTHWEST;
        multiplepagesLayoutGridbag.setConstraints(horizontalLabel, horizontalLabelGBC);
        multiplepagesLayoutBorderPanel.add(horizontalLabel);

        GridBagConstraints horizontalFieldGBC = new GridBagConstraints();
        buildConstraints(horizontalFieldGBC, 1, 0, 1, 1, 1.0, 1.0);
        horizontalFieldGBC.fill = GridBagConstraints.NONE;
        horizontalFieldGBC.anchor = GridBagConstraints.NORTHWEST;
        horizontalFieldGBC.insets = new Insets(15,0,0,0);

        // layout verticle

        verticleLabel = new JLabel("Vertical:");
        GridBagConstraints verticleLabelGBC = new GridBagConstraints();
        buildConstraints(verticleLabelGBC, 0, 1, 1, 1, 1.0, 1.0);
        verticleLabelGBC.insets = new Insets(0,20,0,0);
        verticleLabelGBC.fill = GridBagConstraints.NONE;
        verticleLabelGBC.anchor = GridBagConstraints.NORTHWEST;
        multiplepagesLayoutGridbag.setConstraints(verticleLabel, verticleLabelGBC);
        multiplepagesLayoutBorderPanel.add(verticleLabel);

        GridBagConstraints verticleFieldGBC = new GridBagConstraints();
        buildConstraints(verticleFieldGBC, 1, 1, 1, 1, 1.0, 1.0);
        verticleFieldGBC.fill = GridBagConstraints.NONE;
        verticleFieldGBC.anchor = GridBagConstraints.NORTHWEST;
        verticleFieldGBC.insets = new Insets(0,0,0,0);

        GridBagConstraints gbc6 = new GridBagConstraints();
        buildConstraints(gbc6, 1, 1, 1, 1, 1.0, 1.0);
        gbc6.insets = new Insets(0,20,0,0);
        gbc6.fill = GridBagConstraints.NONE;
        gbc6.anchor = GridBagConstraints.NORTHWEST;
        GridBagLayout optionsLayoutGridbag = new GridBagLayout();
        optionsBorderPanel = new JPanel(optionsLayoutGridbag);
        TitledBorder optionsBorder = new TitledBorder("Options");
        optionsBorderPanel.setBorder(optionsBorder);
        // A height of 3 lets the Options panel sit beside rows 1 to 3 in column 1, next to the
        // page-mode buttons and the layout panel.
        buildConstraints(gbc6, 1, 1, 1, 3, 1.0, 1.0);
        gbc6.insets = new Insets(0,0,0,0);
        gbc6.fill = GridBagConstraints.BOTH;
        gbc6.anchor = GridBagConstraints.CENTER;
        gridbag.setConstraints(optionsBorderPanel, gbc6);
        getContentPane().add(optionsBorderPanel);

        // options checkboxes

        printShadingCheckBox = new JCheckBox("Print shading",null,true);
        GridBagConstraints gbc2 = new GridBagConstraints();
        buildConstraints(gbc2, 0, 0, 1, 1, 1.0, 1.0);
        gbc2.insets = new Insets(20,20,0,0);
        gbc2.fill = GridBagConstraints.NONE;
        gbc2.anchor = GridBagConstraints.NORTHWEST;
        optionsLayoutGridbag.setConstraints(printShadingCheckBox, gbc2);
        optionsBorderPanel.add(printShadingCheckBox);

        footerLabel = new JLabel("Include in footer:");
        GridBagConstraints footerLabelGBC = new GridBagConstraints();
        buildConstraints(footerLabelGBC, 0, 1, 1, 1, 1.0, 1.0);
        footerLabelGBC.insets = new Insets(0,20,0,0);
        footerLabelGBC.fill = GridBagConstraints.NONE;
        footerLabelGBC.anchor = GridBagConstraints.NORTHWEST;
        optionsLayoutGridbag.setConstraints(footerLabel, footerLabelGBC);
        optionsBorderPanel.add(footerLabel);

        // Indented 40 instead of 20 so the three footer choices line up under the "Include in
        // footer:" label.
        modelNameCheckBox = new JCheckBox("Model name",true);
        GridBagConstraints gbc3 = new GridBagConstraints();
        buildConstraints(gbc3, 0, 2, 1, 1, 1.0, 1.0);
        gbc3.insets = new Insets(0,40,0,0);
        gbc3.fill = GridBagConstraints.NONE;
        gbc3.anchor = GridBagConstraints.NORTHWEST;
        optionsLayoutGridbag.setConstraints(modelNameCheckBox, gbc3);
        optionsBorderPanel.add(modelNameCheckBox);

        timeStampCheckBox = new JCheckBox("Time stamp",true);
        GridBagConstraints gbc4 = new GridBagConstraints();
        buildConstraints(gbc4, 0, 3, 1, 1, 1.0, 1.0);
        gbc4.insets = new Insets(0,40,0,0);
        gbc4.fill = GridBagConstraints.NONE;
        gbc4.anchor = GridBagConstraints.NORTHWEST;
        optionsLayoutGridbag.setConstraints(timeStampCheckBox, gbc4);
        optionsBorderPanel.add(timeStampCheckBox);

        pageNumberCheckBox = new JCheckBox("Page number",true);
        GridBagConstraints gbc5 = new GridBagConstraints();
        buildConstraints(gbc5, 0, 4, 1, 1, 1.0, 1.0);
        gbc5.insets = new Insets(0,40,0,0);
        gbc5.fill = GridBagConstraints.NONE;
        gbc5.anchor = GridBagConstraints.NORTHWEST;
        optionsLayoutGridbag.setConstraints(pageNumberCheckBox, gbc5);
        optionsBorderPanel.add(pageNumberCheckBox);
        
        // preview panel

        GridBagConstraints gbc8 = new GridBagConstraints();
        buildConstraints(gbc8, 0, 4, 1, 1, 1.0, 1.0);
        gbc8.insets = new Insets(0,20,0,0);
        gbc8.fill = GridBagConstraints.NONE;
        gbc8.anchor = GridBagConstraints.NORTHWEST;
        GridBagLayout previewLayoutGridbag = new GridBagLayout();
        previewBorderPanel = new JPanel(previewLayoutGridbag);
        TitledBorder previewBorder = new TitledBorder("Preview");
        previewBorderPanel.setBorder(previewBorder);
        // Spans both columns in row 4 so the 240 by 240 preview sits centred under the upper
        // controls.
        buildConstraints(gbc8, 0, 4, 2, 1, 1.0, 1.0);
        gbc8.insets = new Insets(0,0,0,0);
        gbc8.fill = GridBagConstraints.BOTH;
        gbc8.anchor = GridBagConstraints.CENTER;
        gridbag.setConstraints(previewBorderPanel, gbc8);
        getContentPane().add(previewBorderPanel);

        GridBagConstraints gbc9 = new GridBagConstraints();
        buildConstraints(gbc9, 0, 0, 2, 1, 1.0, 1.0);
        gbc9.insets = new Insets(10,10,0,0);
        // The preview is given the same GraphCanvas that will be printed, at a fixed 240 by 240
        // size.
        oPreviewCanvas = new PreviewCanvas(graphCanvas, 240, 240);
        gbc9.fill = GridBagConstraints.NONE;
        gbc9.anchor = GridBagConstraints.CENTER;
        previewLayoutGridbag.setConstraints(oPreviewCanvas, gbc9);
        previewBorderPanel.add(oPreviewCanvas);

        // buttons

        JPanel panel = new JPanel();
        panel.setLayout(new FlowLayout());
        printButton = new JButton("Print...");
        cancelButton = new JButton("Cancel");
        helpButton = new JButton("Help");
        panel.add(printButton); 
        panel.add(cancelButton);
        panel.add(helpButton);
        GridBagConstraints gbc7 = new GridBagConstraints();
        // The button row sits in column 1, row 5, and is anchored to the south-east corner of its
        // cell.
        buildConstraints(gbc7, 1, 5, 1, 1, 1.0, 1.0);
        gbc7.insets = new Insets(5,0,0,0);
        gbc7.fill = GridBagConstraints.NONE;
        gbc7.anchor = GridBagConstraints.SOUTHEAST;
        gridbag.setConstraints(panel, gbc7);
        getContentPane().add(panel);

        this.addWindowListener(new Window());

        // One Action instance serves all three buttons and tells them apart by event source.
        Action al = new Action();
        printButton.addActionListener(al);
        cancelButton.addActionListener(al);
        helpButton.addActionListener(al);

        // Only these six controls update the preview. Each selection change fires events for both
        // the deselected and the selected button, and GroupItem handles both.
        GroupItem gil = new GroupItem();
        multiplePagesRadioButton.addItemListener(gil);
        singlePageRadioButton.addItemListener(gil);
        selectionBoxRadioButton.addItemListener(gil);
        currentPageRadioButton.addItemListener(gil);
        allRadioButton.addItemListener(gil);
        printShadingCheckBox.addItemListener(gil);

        horizontalLabel.setEnabled(false);
        verticleLabel.setEnabled(false);

        this.setResizable(false);

        // Escape is caught only while one of these ten controls has focus, because the dialog
        // registers itself on them and not on the dialog as a whole.
        allRadioButton.addKeyListener(this);
        currentPageRadioButton.addKeyListener(this);
        selectionBoxRadioButton.addKeyListener(this);
        multiplePagesRadioButton.addKeyListener(this);
        modelNameCheckBox.addKeyListener(this);
        printShadingCheckBox.addKeyListener(this);
        timeStampCheckBox.addKeyListener(this);
        printButton.addKeyListener(this);
        cancelButton.addKeyListener(this);
        helpButton.addKeyListener(this);
     }

     public void stateChanged(ChangeEvent event) 
     {
     }

     public void actionPerformed(ActionEvent event) 
     {
     }

	/**
	 * Centres the dialog on its parent and then shows it. Example: parent x 100 and width 1000,
	 * dialog width 600, gives x = 100 + 400/2 = 300. This no-argument overload is separate from
	 * setVisible(boolean), which the rest of the class uses to hide the dialog.
	 */
	public synchronized void setVisible() {

		// center the dialog window in the parent window

		Rectangle bounds = this.getParent().getBounds();
		Rectangle abounds = this.getBounds();
		this.setLocation(bounds.x + (bounds.width - abounds.width)/ 2,
			bounds.y + (bounds.height - abounds.height)/ 2);
		super.show();
	}

     public void keyPressed(KeyEvent event) 
     {
     }

     /**
      * Escape runs the same steps as printDialogCancel: hide, clear both canvas flags, repaint.
      */
     public void keyReleased(KeyEvent event) 
     {
		  if (event.getKeyCode() == KeyEvent.VK_ESCAPE) { // esc
       		setVisible(false);
        		graphCanvas.setPrintSelectionArea(false);
        		graphCanvas.setDrawPages(false);
        		graphCanvas.repaint();
        }
		  else if (event.getKeyCode() == KeyEvent.VK_F1) { // F1, user's help

	     }
     }

     public void keyTyped(KeyEvent event) 
     {
     }

     /**
      * Checks the combinations in a fixed order and falls back to SPENTIRECANVAS when neither
      * scope nor page button is selected. Example: Multiple pages with Selection box skips the
      * first four tests and returns MPSELECTIONAREA (5).
      */
     public int getPrintType() 
     {
        if (singlePageRadioButton.isSelected() && allRadioButton.isSelected()) return SPENTIRECANVAS;
        if (singlePageRadioButton.isSelected() && currentPageRadioButton.isSelected()) return SPCURRENTVIEW;
        if (multiplePagesRadioButton.isSelected() && allRadioButton.isSelected()) return MPENTIRECANVAS;
        if (multiplePagesRadioButton.isSelected() && currentPageRadioButton.isSelected()) return MPCURRENTVIEW;
        if (multiplePagesRadioButton.isSelected() && selectionBoxRadioButton.isSelected()) return MPSELECTIONAREA;
        if (singlePageRadioButton.isSelected() && selectionBoxRadioButton.isSelected()) return SPSELECTIONAREA;
        return SPENTIRECANVAS;
     }

     /**
      * Every branch returns 1, so the multi-page loops in printDialogPrinting and the preview both
      * see one column.
      */
     public int getHorizontalPages() 
     {
        if (singlePageRadioButton.isSelected()) return 1;
        if (multiplePagesRadioButton.isSelected()) return 1;
        return 1;
     }

     /**
      * Every branch returns 1 as well, so together with getHorizontalPages a multi-page print
      * currently yields one page.
      */
     public int getVerticlePages() 
     {
        if (singlePageRadioButton.isSelected()) return 1;
        if (multiplePagesRadioButton.isSelected()) return 1;
        return 1;
     }

     /**
      * Read by GroupItem to choose between the shaded codes (0 to 2) and the unshaded codes (3 to
      * 5) for the preview.
      */
     public boolean shadingRequired() 
     {
        return printShadingCheckBox.isSelected();
     }

     /**
      * Recomputes the preview from the current scope and shading. All, View area and Selection box
      * map to codes 0, 1 and 2 with shading, and to 3, 4 and 5 without; the page counts come from
      * getHorizontalPages and getVerticlePages.
      */
     class GroupItem implements ItemListener
     {

        public void itemStateChanged(ItemEvent event) 
        {

           // The event's state change is never checked, so deselection events also recompute the
           // preview. The result still reflects the current selections, because every branch reads
           // the live button states.
           Object source = event.getSource();

           // Switching to Multiple pages enables the layout labels and then recomputes for
           // whichever scope is selected. If no scope is selected, nothing is recomputed.
           if (source == multiplePagesRadioButton) 
           {
              horizontalLabel.setEnabled(true);
              verticleLabel.setEnabled(true);
              if (allRadioButton.isSelected() == true) {
                 if (shadingRequired()) 
                    oPreviewCanvas.calculatePosition(getHorizontalPages(), getVerticlePages(), 0);
                 else
                    oPreviewCanvas.calculatePosition(getHorizontalPages(), getVerticlePages(), 3);
              } else if (currentPageRadioButton.isSelected() == true) {
                 if (shadingRequired()) 
                    oPreviewCanvas.calculatePosition(getHorizontalPages(), getVerticlePages(), 1);
                 else
                    oPreviewCanvas.calculatePosition(getHorizontalPages(), getVerticlePages(), 4);
              } else if (selectionBoxRadioButton.isSelected() == true) {
                 if (shadingRequired()) 
                    oPreviewCanvas.calculatePosition(getHorizontalPages(), getVerticlePages(), 2);
                 else
                    oPreviewCanvas.calculatePosition(getHorizontalPages(), getVerticlePages(), 5);
              }
           } 
           else if (source == singlePageRadioButton) 
           {
              // The Single page branch mirrors the Multiple pages branch except that it disables
              // the layout labels.
              horizontalLabel.setEnabled(false);
              verticleLabel.setEnabled(false);
              if (allRadioButton.isSelected() == true) {
                 if (shadingRequired()) 
                    oPreviewCanvas.calculatePosition(getHorizontalPages(), getVerticlePages(), 0);
                 else
                    oPreviewCanvas.calculatePosition(getHorizontalPages(), getVerticlePages(), 3);
              } else if (currentPageRadioButton.isSelected() == true) {
                 if (shadingRequired()) 
                    oPreviewCanvas.calculatePosition(getHorizontalPages(), getVerticlePages(), 1);
                 else
                    oPreviewCanvas.calculatePosition(getHorizontalPages(), getVerticlePages(), 4);
              } else if (selectionBoxRadioButton.isSelected() == true) {
                 if (shadingRequired())
                    oPreviewCanvas.calculatePosition(getHorizontalPages(), getVerticlePages(), 2);
                 else
                    oPreviewCanvas.calculatePosition(getHorizontalPages(), getVerticlePages(), 5);
              }
           }
           else if (source == allRadioButton)
           {
              // A scope button change uses its own fixed pair of codes and does not look at the
              // page-mode buttons.
              if (shadingRequired())
                 oPreviewCanvas.calculatePosition(getHorizontalPages(), getVerticlePages(), 0);
              else
                 oPreviewCanvas.calculatePosition(getHorizontalPages(), getVerticlePages(), 3);
           }
           else if (source == currentPageRadioButton)
           {
              if (shadingRequired())
                 oPreviewCanvas.calculatePosition(getHorizontalPages(), getVerticlePages(), 1);
              else
                 oPreviewCanvas.calculatePosition(getHorizontalPages(), getVerticlePages(), 4);
           }
           else if (source == selectionBoxRadioButton)
           {
              if (shadingRequired())
                 oPreviewCanvas.calculatePosition(getHorizontalPages(), getVerticlePages(), 2);
              else
                 oPreviewCanvas.calculatePosition(getHorizontalPages(), getVerticlePages(), 5);
           }
           else if (source == printShadingCheckBox)
           {
              // Toggling shading keeps the current scope and swaps between its shaded and unshaded
              // code, for example 1 and 4 for View area.
              if (allRadioButton.isSelected() == true) {
                 if (shadingRequired()) 
                    oPreviewCanvas.calculatePosition(getHorizontalPages(), getVerticlePages(), 0);
                 else
                    oPreviewCanvas.calculatePosition(getHorizontalPages(), getVerticlePages(), 3);
              } else if (currentPageRadioButton.isSelected() == true) {
                 if (shadingRequired()) 
                    oPreviewCanvas.calculatePosition(getHorizontalPages(), getVerticlePages(), 1);
                 else
                    oPreviewCanvas.calculatePosition(getHorizontalPages(), getVerticlePages(), 4);
              } else if (selectionBoxRadioButton.isSelected() == true) {
                 if (shadingRequired()) 
                    oPreviewCanvas.calculatePosition(getHorizontalPages(), getVerticlePages(), 2);
                 else
                    oPreviewCanvas.calculatePosition(getHorizontalPages(), getVerticlePages(), 5);
              }
           }
        }

     }

     /**
      * Routes button clicks by event source. Print runs the whole print-and-close path, and Cancel
      * only closes and resets the canvas.
      */
     class Action implements ActionListener
     {

        public void actionPerformed(ActionEvent event) 
        {

          Object source = event.getSource();

          if (source == printButton) 
          {
             printDialogPrinting(event);
          }
          else if (source == cancelButton)
          {
             printDialogCancel(event);
          }
          else if (source == helpButton)
          {
          }

        }
     }

     /**
      * Closing the window through its frame controls hides the dialog without the canvas reset
      * that Cancel performs.
      */
     class Window extends WindowAdapter
     {
        public void windowClosing(WindowEvent event) 
        {

          // Handles close events only when they come from this dialog, the enclosing PrintDialog
          // instance.
          if (event.getSource() == PrintDialog.this)
             printDialogClosing(event);

        }
     }

}
