/*
 * Builds the help viewer's navigation pane: a toolbar of home, back, forward, print and find
 * buttons above a tabbed pane of contents, index and search panels, all working on the browser got
 * from the owning ViewerFrame. The constructor runs buildLayout, then registerTabListener, then
 * listenForKeys, and each step relies on the one before. After that, LocalChangeListener
 * initialises a panel each time its tab is selected. Back and forward start disabled, and only
 * setBackForwardEnabled turns them on.
 */
package com.borland.primetime.help.viewer;

import com.brabetix.runtimehelp.ClassLoadFallback;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;

public class NavPanel extends JPanel implements java.awt.event.KeyListener {

	ViewerFrame viewerFrame;
	/**
	 * Stays null until registerTabListener runs, which happens after buildLayout.
	 */
	LocalChangeListener changeListener = null;

	private SearchPanel m_searchPanel;
	private IndexPanel m_indexPanel;
	private TocPanel m_tocPanel;
	private JTabbedPane m_tabbedPane;
	private ToolButton m_btnFind;
	private ToolButton m_btnPrint;
	private ToolButton m_btnForward;
	private ToolButton m_btnBack;
	private JPanel m_buttonPanel;
	private JToolBar m_toolBar;
	protected ToolButton homeButton;

	private Font defaultFont;
	private HelpViewer helpViewer;
	private String helpBase;



	/**
	 * These static accessors are how LocalChangeListener reaches the private panels, always
	 * through NavPanel.this.
	 */
	static JTabbedPane getTabbedPane(NavPanel navPanel) { return navPanel.m_tabbedPane; } 
	static TocPanel getTocPanel(NavPanel navPanel) { return navPanel.m_tocPanel; } 
	static IndexPanel getIndexPanel(NavPanel navPanel) { return navPanel.m_indexPanel; } 
	static SearchPanel getSearchPanel(NavPanel navPanel) { return navPanel.m_searchPanel; } 

  /**
   * The buttons exist only after initToolBar has run. If the constructor's try block failed before
   * then, both fields are still null.
   */
  void setBackForwardEnabled( boolean bBack, boolean bForward ) {
    m_btnBack.setEnabled( bBack ) ;
    m_btnForward.setEnabled( bForward );
  }

  private void initToolBar() {
    // Create the buttons
	m_toolBar = new JToolBar();
	m_toolBar.setBorderPainted(false);
	m_toolBar.setFloatable(false);

	AbstractAction backAction, forwardAction, printAction, findAction, homeAction;

	homeAction = new AbstractAction() {
	    public void actionPerformed(ActionEvent e) {
	      viewerFrame.getBrowser().gotoLocation(0, "");
	    }
	};

	ImageIcon iHome = new ImageIcon(ClassLoadFallback.findResource(getClass(), "image/home.gif"));
    homeButton = new ToolButton(this, homeAction);
	homeButton.setIcon(iHome);
	homeButton.setToolTipText(MessageStrings.getString(ResIndex.Home));

	m_toolBar.add(homeButton);

	backAction = new AbstractAction() {
	    public void actionPerformed(ActionEvent e) {
	      viewerFrame.getBrowser().goBack();
	      // Going back leaves the contents tree's selection pointing at a topic that may no longer
	      // be shown, so it is cleared after the browser moves.
	      clearTocSelection();
	    }
	};

	ImageIcon iBack = new ImageIcon(ClassLoadFallback.findResource(getClass(), "image/back.gif"));
	m_btnBack = new ToolButton(this, backAction);
	m_btnBack.setIcon(iBack);
	m_btnBack.setToolTipText(MessageStrings.getString(ResIndex.Back));
	m_toolBar.add(m_btnBack);

	forwardAction = new AbstractAction() {
	    public void actionPerformed(ActionEvent e) {
	      viewerFrame.getBrowser().goForward();
	      clearTocSelection();
	    }
	};

	ImageIcon iForward = new ImageIcon(ClassLoadFallback.findResource(getClass(), "image/forward.gif"));
    m_btnForward = new ToolButton(this, forwardAction);
	m_btnForward.setIcon(iForward);
	m_btnForward.setToolTipText(MessageStrings.getString(ResIndex.Forward));
	m_toolBar.add(m_btnForward);

	printAction = new AbstractAction() {
	    public void actionPerformed(ActionEvent e) {
	      viewerFrame.getBrowser().printDoc();
	    }
	};

	ImageIcon iPrint = new ImageIcon(ClassLoadFallback.findResource(getClass(), "image/print.gif"));
	m_btnPrint = new ToolButton(this, printAction);
	m_btnPrint.setIcon(iPrint);
	m_btnPrint.setToolTipText(MessageStrings.getString(ResIndex.Print));
	m_toolBar.add(m_btnPrint);

	findAction = new AbstractAction() {
	    public void actionPerformed(ActionEvent e) {
      // A new FindDialog is built on every click, and no reference to it is kept here.
      new FindDialog(viewerFrame, viewerFrame.getBrowser());
	    }
	};

	ImageIcon iFind = new ImageIcon(ClassLoadFallback.findResource(getClass(), "image/find.gif"));
	m_btnFind = new ToolButton(this, findAction);
	m_btnFind.setIcon(iFind);
	m_btnFind.setToolTipText(MessageStrings.getString(ResIndex.Find));
	m_toolBar.add(m_btnFind);

	// The FlowLayout replaces the toolbar's default layout after the five buttons are added,
	// packing them from the left.
	FlowLayout loy = new FlowLayout();
	loy.setAlignment(FlowLayout.LEFT);
	m_toolBar.setLayout(loy);

	// The buttons stay disabled until setBackForwardEnabled is called.
	m_btnBack.setEnabled(false);
	m_btnForward.setEnabled(false);

  }

  public void keyReleased(KeyEvent e) { return; }
  public void keyTyped(KeyEvent e) { return; }
  /**
   * Only Alt+F6 is consumed. Every other key passes through untouched, and keyReleased and
   * keyTyped do nothing.
   */
  public void keyPressed(KeyEvent e) { 
	// swallow Alt+F6
	if (e.getKeyCode() == KeyEvent.VK_F6 && e.isAltDown()) {
		e.consume();
		return;
	}
	return;
  }


  /**
   * Walks the component tree depth-first and registers this listener on comp and on every
   * descendant, NavPanel itself included. Children added later are not covered. Calling it twice
   * on the same tree registers the listener twice.
   */
  protected void listenForKeys(Component comp) {
  // add the keylistener to all contained components to get keys 
  // to work even when contained components are focused.
	comp.addKeyListener(this);
	// Every Swing JComponent is a Container, so the recursion reaches the toolbar buttons and the
	// contents of all three tabs.
	if (comp instanceof Container) {
		Container c = (Container) comp;
		int componentCount = c.getComponentCount();
		for (int i=0; i < componentCount; i++) {
			listenForKeys(c.getComponent(i));
		}
	}
	return;
  }


  protected void clearTocSelection () {
  // set selection on toc tree to null
	m_tocPanel.clearTocSelection();
	
  }


  private void registerTabListener() {
    changeListener = new LocalChangeListener();
	m_tabbedPane.addChangeListener(changeListener);
  }


  /**
   * Sets the font first, then builds the toolbar, then the tabbed pane. The font has to be set
   * before the toolbar and tabs are built.
   */
  private void buildLayout() {

	setLayout(new BorderLayout());

	// Class.forName only checks that FontDescriptor can be loaded. If it can't, the
	// ClassNotFoundException branch builds the same Dialog, plain, 12 point font directly.
	try {
	    String className = "com.borland.primetime.help.viewer.FontDescriptor";
	    Class.forName(className);
	      defaultFont = FontDescriptor.parse("Dialog-PLAIN-12", new Font("Dialog", Font.PLAIN, 12));
	} catch (ClassNotFoundException ex) {
	    // FontDescriptor is not available, so fall back to the default font.
	    defaultFont = new Font("Dialog", Font.PLAIN, 12);
	}
    setFont(defaultFont);

	// add toolbar

	initToolBar();

	// add tabbed panel
	m_tocPanel = new TocPanel(viewerFrame);
	m_indexPanel = new IndexPanel(viewerFrame);
	m_searchPanel = new SearchPanel(viewerFrame);
	m_tabbedPane = new JTabbedPane();
	m_tabbedPane.setTabPlacement(JTabbedPane.TOP);
	// The order of these adds fixes the tab indexes: 0 is contents, 1 is index and 2 is search.
	// LocalChangeListener's switch depends on that, so reordering the tabs means changing the
	// switch too.
	m_tabbedPane.add(m_tocPanel, MessageStrings.getString(ResIndex.ContentsTab));
	m_tabbedPane.add(m_indexPanel, MessageStrings.getString(ResIndex.MasterIndexTab));
	m_tabbedPane.add(m_searchPanel, MessageStrings.getString(ResIndex.SearchTab));
    // The listener is registered only after buildLayout returns, so selecting tab 0 here does not
    // build the contents panel's tree.
    m_tabbedPane.setSelectedIndex(0);

	m_tabbedPane.setFont(defaultFont);

	add(m_toolBar, BorderLayout.NORTH);
	add(m_tabbedPane, BorderLayout.CENTER);

  }


  /**
   * vf must not be null, because getHelpViewer is called on it at once.
   */
  public NavPanel(ViewerFrame vf) {

    super();
    viewerFrame = vf;

    helpViewer = vf.getHelpViewer();
    helpBase = helpViewer.getHelpBase();

	// Any exception from the three steps is printed and swallowed. The panel is then returned
	// partly built and the caller is not told.
	try {

 	  buildLayout();
      registerTabListener();
	  // Runs last so that the toolbar buttons and the three panels already exist and get the
	  // listener.
	  listenForKeys(this);

    } catch (Exception e) { 
        e.printStackTrace(); 
    }

  }


  class LocalChangeListener implements javax.swing.event.ChangeListener {
	
    /**
     * The init methods run on every selection of their tab, not just the first. Index -1, meaning
     * no tab is selected, matches no case and does nothing.
     */
    public void stateChanged(ChangeEvent evt) {
	  switch (NavPanel.getTabbedPane(NavPanel.this).getSelectedIndex()) {
		case 0:
		  NavPanel.getTocPanel(NavPanel.this).initTree();
		  break;
		case 1:
		  NavPanel.getIndexPanel(NavPanel.this).init();
		  NavPanel.getIndexPanel(NavPanel.this).focusEntry();
		  break;
		case 2:
		  NavPanel.getSearchPanel(NavPanel.this).initComponents();
		  NavPanel.getSearchPanel(NavPanel.this).focusEntry();
		  break;
	  }
	}
  }

}
