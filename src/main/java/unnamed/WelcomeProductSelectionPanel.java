/*
 * Builds an installer panel that offers two products as radio buttons, one for the server and one
 * for client tools. Each button is enabled only when the repository's installables list names a
 * matching component. setupUI runs its body once, calling InitializeProductVariables first,
 * because the enabled flags it sets decide which buttons can be chosen and which one starts
 * selected. okToContinue turns the selection into install variables and a manifest index. Every
 * label is looked up in the current locale and falls back to English when empty.
 */
package unnamed;

import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.CustomCodePanelProxy;
import com.zerog.ia.api.pub.GUIAccess;
import com.zerog.ia.api.pub.ReplayVariableService;

import core.InstallerState;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

public class WelcomeProductSelectionPanel extends CustomCodePanel {
	/**
	 * Bundle key for the server button label; the key on the next line replaces it when
	 * InstallerState.IsBundlerInstall is set.
	 */
	private final String IDS_CASRV_BUTTON_NAME = "WelcomeProductSelectionPanel.RadioButton1Name";
	private final String IDS_CASRV_VAR_BUTTON_NAME = "WelcomeProductSelectionPanel.RadioButton1NameVar";

	private static final long serialVersionUID = 1L;
	private final ButtonGroup buttonGroup;
	/**
	 * Guards setupUI so that repeated calls do not add the components a second time.
	 */
	private boolean inited;
	private Font m_plainFont;
	private Font m_boldSubTitleFont;
	private Font m_boldSubTitleBigFont;
	private Color m_ColorBlue;
	private JRadioButton m_rdoButtonBIServer = null;
	private JRadioButton m_rdoButtonClientTools = null;
	/**
	 * Shared across makeRadioButton calls so that only the first enabled button created is
	 * preselected.
	 */
	boolean bRadioDefaultSelected = false;
	public enum clientProduct {
		BISERVER,
		CLIENTTOOLS
	}

	/**
	 * Both flags stay false unless InitializeProductVariables finds a matching installable name.
	 */
	private boolean m_bBIServerEnabled = false;
	private boolean m_bClientToolsEnabled = false;
	
	/**
	 * The installables list as text, taken from the repository state and published as
	 * $MANIFEST_INSTALLABLES$.
	 */
	String strInstallables = "";

	public WelcomeProductSelectionPanel() {
		buttonGroup = new ButtonGroup();
		inited = false;
		m_ColorBlue = new Color(0, 0, 255);
	}

	@Override
	public boolean setupUI(CustomCodePanelProxy customCodePanelProxy) {
		if (!inited) {
			// This must come before any button is made, since makeRadioButtonField reads the
			// enabled flags it sets.
			InitializeProductVariables(customCodePanelProxy);

			// Used below to register default values for the two product variables.
			ReplayVariableService replay = (ReplayVariableService) customCodePanelProxy.getService(ReplayVariableService.class);
			
			String fontName = "SansSerif";
			int fontSize = 12;
			m_plainFont = new Font(fontName, Font.PLAIN, fontSize);
			int fontBigBlueSize = 20;
			m_boldSubTitleBigFont = new Font(fontName, Font.BOLD, fontBigBlueSize);
			// The heading size is 16 on Windows and 14 elsewhere; the blue subtitle is always 20
			// and the body text 12.
			int fontBigSize = System.getProperty("os.name").contains("Windows") ? 16 : 14;
			m_boldSubTitleFont = new Font(fontName, Font.BOLD, fontBigSize);

			setLayout(new BorderLayout());
			Panel dataEntryPanel = new Panel();
			add(dataEntryPanel, BorderLayout.NORTH);
			dataEntryPanel.setLayout(new GridBagLayout());

			GridBagConstraints gbc = new GridBagConstraints();
			gbc.weightx = 1.0;
			gbc.weighty = 0.0;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = new Insets(5, 3, 0, 3);
			gbc.fill = GridBagConstraints.HORIZONTAL;

			String text1 = customCodePanelProxy.getValue("WelcomeProductSelectionPanel.Description");
			if (text1.isEmpty()) {
				text1 = customCodePanelProxy.getValue("WelcomeProductSelectionPanel.Description", Locale.ENGLISH);
			}
			JTextArea topPrompt = new JTextArea(text1);
			
			topPrompt.setEditable(false);

			topPrompt.setFont(m_boldSubTitleFont);
			topPrompt.setOpaque(false);
			
			String strSubTitle = customCodePanelProxy.getValue("WelcomeProductSelectionPanel.SubTitle");
			if (strSubTitle.isEmpty()) {
				strSubTitle = customCodePanelProxy.getValue("WelcomeProductSelectionPanel.SubTitle", Locale.ENGLISH);
			}
			
			// Rows are laid out top-down: subtitle at row 0, description at 1, the server choice
			// at 2 and client tools at 3, via gridy++.
			dataEntryPanel.add(makeLabelField(strSubTitle, 20), gbc);

			gbc.gridy = 1;
			dataEntryPanel.add(topPrompt, gbc);

			String strServerButtonName = IDS_CASRV_BUTTON_NAME;
			if (InstallerState.IsBundlerInstall) {
				strServerButtonName = IDS_CASRV_VAR_BUTTON_NAME;
			}
			
			gbc.gridy++;
			String strBIServer = customCodePanelProxy.getValue(strServerButtonName);
			if (strBIServer.isEmpty()) {
				strBIServer = customCodePanelProxy.getValue(strServerButtonName, Locale.ENGLISH);
			}
			String strBIServerDesc = customCodePanelProxy.getValue("WelcomeProductSelectionPanel.RadioButton1Desc");
			if (strBIServerDesc.isEmpty()) {
				strBIServerDesc = customCodePanelProxy.getValue("WelcomeProductSelectionPanel.RadioButton1Desc", Locale.ENGLISH);
			}
			// Example: if the installables contain only "CASRVR_AppTier", the server button is
			// enabled and preselected, and the client tools button is disabled.
			dataEntryPanel.add(makeRadioButtonField(clientProduct.BISERVER, strBIServer, strBIServerDesc, m_bBIServerEnabled), gbc);
			
			//default value
			replay.register("$BISRVR_CA_INSTALL$", String.valueOf(m_bBIServerEnabled));

			gbc.gridy++;
			//client tools
			String strCT = customCodePanelProxy.getValue("WelcomeProductSelectionPanel.RadioButton2Name");
			if (strCT.isEmpty()) {
				strCT = customCodePanelProxy.getValue("WelcomeProductSelectionPanel.RadioButton2Name", Locale.ENGLISH);
			}
			
			String strCTDesc = customCodePanelProxy.getValue("WelcomeProductSelectionPanel.RadioButton2Desc");
			if (strCTDesc.isEmpty()) {
				strCTDesc = customCodePanelProxy.getValue("WelcomeProductSelectionPanel.RadioButton2Desc", Locale.ENGLISH);
			}

			dataEntryPanel.add(makeRadioButtonField(clientProduct.CLIENTTOOLS, strCT, strCTDesc, m_bClientToolsEnabled), gbc);
			
			//default value
			replay.register("$BISRVR_CA_TOOLS_INSTALL$", String.valueOf(m_bClientToolsEnabled));

			customCodePanelProxy.setVariable("$MANIFEST_INSTALLABLES$", strInstallables);
			
			inited = true;
		}
		return true;
	}

	private void InitializeProductVariables(CustomCodePanelProxy customCodePanelProxy)
	{
		// The contains checks below match substrings anywhere in this single string, so any
		// installable whose name includes one of the listed names enables its product.
		strInstallables = CARepositoryState.GetRepositoryState().GetInstallablesAsList();
		
		//cognos analytics
		if(strInstallables.contains("CASRVR_AppTier" ) 
				|| strInstallables.contains("CASRVR_DataTier" )
				|| strInstallables.contains("CASRVR_Gate" )
				|| strInstallables.contains("CASRVR_EasyInstall" ))
		{
			m_bBIServerEnabled = true;
		}
		if(strInstallables.contains("CACLIENT_fm" ) 
				|| strInstallables.contains("CACLIENT_lcm" )
				|| strInstallables.contains("CACLIENT_dcubemodel" )
				|| strInstallables.contains("CACLIENT_dqa" )
				|| strInstallables.contains("CA_JupyterServer" )
				|| strInstallables.contains("CA_SDK" ))
		{
			m_bClientToolsEnabled = true;
		}
		
	}
	
	private Panel makeLabelField(String labelText, int hgap) {
		// Single-column grid holding only the blue bold label.
		Panel panel = new Panel(new GridLayout(0, 1));
		JLabel label = new JLabel(labelText, SwingConstants.LEFT);
		label.setFont(m_boldSubTitleBigFont);
		label.setForeground(m_ColorBlue);
		
		panel.add(label);
		return panel;
	}

	/**
	 * Builds a two-row cell: the radio button at row 0 and its wrapped description at row 1,
	 * indented 20 pixels and disabled along with the button. The button is kept in a field so that
	 * okToContinue can read its state.
	 */
	private Panel makeRadioButtonField(clientProduct nProduct, String strButtonName, String strButtonDescription, boolean bEnabled) {
		Panel panel = new Panel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(0, 0, 0, 0);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		
		switch (nProduct) {
		case BISERVER:
			m_rdoButtonBIServer = makeRadioButton(strButtonName, bEnabled);
			panel.add(m_rdoButtonBIServer, gbc);
			break;
		case CLIENTTOOLS:
			m_rdoButtonClientTools = makeRadioButton(strButtonName, bEnabled);
			panel.add(m_rdoButtonClientTools, gbc);
			break;
		default:
			break;
		}
		
		JTextArea textArea = new JTextArea(strButtonDescription);
		textArea.setFont(m_plainFont);
		textArea.setEditable(false);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		textArea.setEnabled(bEnabled);
		textArea.setOpaque(false);
		// These insets belong to the local constraints object created above, so changing them
		// affects only the description row.
		gbc.insets.left = 20;
		gbc.insets.top = 1;
		gbc.gridy = 1;
		panel.add(textArea, gbc);
		return panel;
	}

	private JRadioButton makeRadioButton(String strButtonName, boolean bEnabled) {
		JRadioButton radioButton = new JRadioButton(strButtonName);
		radioButton.setBackground(null);
		radioButton.setEnabled(bEnabled);
		radioButton.setFont(m_plainFont);
		
		//make first enabled button selected by default
		if (bEnabled && !bRadioDefaultSelected) {
			radioButton.setSelected(true);
			bRadioDefaultSelected = true;
		}

		// Both buttons share one group so that at most one is selected; disabled buttons join it
		// too.
		buttonGroup.add(radioButton);
		return radioButton;
	}

	@Override
	public boolean okToContinue() {
		// The server button is checked first. Server gives 1/0 and manifest 0, client tools gives
		// 0/1 and manifest 1, and with neither selected, for example when both are disabled, both
		// variables become "0" and the manifest choice is left unchanged.
		if(m_rdoButtonBIServer.isSelected()) {
			customCodePanelProxy.setVariable("$BISRVR_CA_INSTALL$", "1");
			customCodePanelProxy.setVariable("$BISRVR_CA_TOOLS_INSTALL$", "0");
			
			CARepositoryState.GetRepositoryState().SetInstallSelectedManifest(0);

		}else if(m_rdoButtonClientTools.isSelected()) {
			customCodePanelProxy.setVariable("$BISRVR_CA_INSTALL$", "0");
			customCodePanelProxy.setVariable("$BISRVR_CA_TOOLS_INSTALL$", "1");
			CARepositoryState.GetRepositoryState().SetInstallSelectedManifest(1);
		}else {
			customCodePanelProxy.setVariable("$BISRVR_CA_INSTALL$", "0");
			customCodePanelProxy.setVariable("$BISRVR_CA_TOOLS_INSTALL$", "0");
		}

		
		// The panel never blocks Next, whatever the selection.
		return true;
	}
	@Override
	public void panelIsDisplayed() {
		GUIAccess gui = (GUIAccess) customCodePanelProxy.getService(GUIAccess.class);
		// Previous is disabled each time the panel is shown, so the user cannot step back from it.
		gui.setPreviousButtonEnabled(false);

	}
}
