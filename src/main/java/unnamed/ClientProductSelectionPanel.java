/*
 * Builds an installer panel that offers client products as mutually exclusive radio buttons,
 * enables only those found in the repository's installables list, and on continue records the
 * single choice. setupUI runs its body once: InitializeProductVariables sets the enable flags
 * first, then fonts are made and each row is built through makeRadioButtonField and
 * makeRadioButton, which preselects the first enabled button. okToContinue reads the button fields
 * that setupUI filled in, so setupUI must have run before it. It writes "0" or "1" into the
 * product install variables and passes the chosen product to the repository state.
 */
package unnamed;

import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.CustomCodePanelProxy;
import com.zerog.ia.api.pub.ReplayVariableService;

import core.InstallerState;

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

public class ClientProductSelectionPanel extends CustomCodePanel {
    private static final long serialVersionUID = 1L;
    /**
     * Every radio button is added to this group, so at most one product can be selected at a time.
     */
    private final ButtonGroup buttonGroup = new ButtonGroup();

    /**
     * Set at the end of setupUI so a later call returns true without building the rows a second
     * time.
     */
    private boolean inited = false;
    /**
     * Both fonts are created in setupUI before any row is built, because makeLabelField and
     * makeRadioButton read them.
     */
    private Font plainFont;
    private Font boldSubTitleFont;

    protected final static String IDS_FEATURE_FM = "FTR_FM";
    protected final static String IDS_FEATURE_LCM = "FTR_LCM";
    protected final static String IDS_FEATURE_DCUBE = "FTR_DCUBE";
    protected final static String IDS_FEATURE_DQA = "FTR_DQA";
    protected final static String IDS_FEATURE_JUPYTER = "FTR_JUPYTER";
    protected final static String IDS_FEATURE_SDK = "FTR_SDK";

    private JRadioButton m_rdoButtonFM = null;
    private JRadioButton m_rdoButtonLCM = null;
    private JRadioButton m_rdoButtonDCUBE = null;
    private JRadioButton m_rdoButtonDQA = null;
    private JRadioButton m_rdoButtonJUPYTER = null;
    private JRadioButton m_rdoButtonSDK = null;
    /**
     * Static, so it is shared by all instances of this panel, and each first setupUI call replaces
     * it.
     */
    private static Panel dataEntryPanel = null;
    /**
     * Becomes true once the first enabled button has been preselected, and is never reset, so
     * later enabled buttons start unselected.
     */
    boolean bRadioDefaultSelected = false;

    public enum clientProduct {
        FM, LCM, DCUBE, DQA, JUPYTER, SDK
    }

    /**
     * These enable flags start false and can only be switched on by InitializeProductVariables.
     */
    private boolean m_bFMEnabled = false;
    private boolean m_bLCMEnabled = false;
    private boolean m_bDCUBEEnabled = false;
    private boolean m_bDQAEnabled = false;
    private boolean m_bJUPYTEREnabled = false;
    private boolean m_bSDKEnabled = false;

    private String strInstallables = "";

    /**
     * Implementation of the setupUI method
     */
    @Override
    public boolean setupUI(CustomCodePanelProxy customCodePanelProxy) {
        if (!inited) {
            // Must come first, because the enable flags it sets decide which buttons are enabled
            // and what value each replay variable is registered with.
            InitializeProductVariables(customCodePanelProxy);
            ReplayVariableService replay = (ReplayVariableService) customCodePanelProxy
                    .getService(ReplayVariableService.class);

            String fontName = "SansSerif";
            int fontSize = 12;
            plainFont = new Font(fontName, Font.PLAIN, fontSize);
            int fontBigSize = 14;
            String osName = System.getProperty("os.name");
            // The match is case-sensitive, so on Windows the subtitle is drawn at 16 points and
            // elsewhere at 14.
            if (osName.contains("Windows")) {
                fontBigSize = 16;
            }
            boldSubTitleFont = new Font(fontName, Font.BOLD, fontBigSize);
            // A single-cell grid makes the data entry panel fill the whole custom panel.
            setLayout(new GridLayout(1, 1));

            dataEntryPanel = new Panel();
            dataEntryPanel.setLayout(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.weightx = 1.0;
            gbc.weighty = 0;
            gbc.gridx = 0;
            gbc.gridy = 0;
            // There are 11 pixels of space on the top, left and right of each row and none below,
            // and each row stretches across the full width.
            gbc.insets = new Insets(11, 11, 0, 11);
            gbc.fill = GridBagConstraints.HORIZONTAL;

            String text1 = customCodePanelProxy.getValue("ClientProductSelectionPanel.Description");
            // If the current locale has no text, the English value is used instead. The same
            // fallback is applied to every label below.
            if (text1.isEmpty())
                text1 = customCodePanelProxy.getValue("ClientProductSelectionPanel.Description", Locale.ENGLISH);
            JTextArea topPrompt = new JTextArea(text1);
            topPrompt.setEditable(false);
            topPrompt.setOpaque(false);
            topPrompt.setFont(plainFont);

            String strSubTitle = customCodePanelProxy.getValue("ClientProductSelectionPanel.SubTitle");
            if (strSubTitle.isEmpty())
                strSubTitle = customCodePanelProxy.getValue("ClientProductSelectionPanel.SubTitle", Locale.ENGLISH);
            // The subtitle takes row 0 and the description text takes row 1. The product rows
            // follow from row 2, and each gridy step places the next row below the last.
            dataEntryPanel.add(makeLabelField(strSubTitle, 20), gbc);

            gbc.gridy = 1;
            dataEntryPanel.add(topPrompt, gbc);

            gbc.gridy = 2;
            String strFM = customCodePanelProxy.getValue("ClientProductSelectionPanel.RadioButton1Name");
            if (strFM.isEmpty())
                strFM = customCodePanelProxy.getValue("ClientProductSelectionPanel.RadioButton1Name", Locale.ENGLISH);
            String strFMDesc = customCodePanelProxy.getValue("ClientProductSelectionPanel.RadioButton1Desc");
            if (strFMDesc.isEmpty())
                strFMDesc = customCodePanelProxy.getValue("ClientProductSelectionPanel.RadioButton1Desc",
                        Locale.ENGLISH);
            dataEntryPanel.add(makeRadioButtonField(clientProduct.FM, strFM, strFMDesc, m_bFMEnabled), gbc);
            // The value registered here is the string form of the flag, "true" or "false".
            // okToContinue later overwrites the same variable with "0" or "1".
            replay.register("$CA_FM$", String.valueOf(m_bFMEnabled));

            gbc.gridy = 3;
            String strLCM = customCodePanelProxy.getValue("ClientProductSelectionPanel.RadioButton2Name");
            if (strLCM.isEmpty())
                strLCM = customCodePanelProxy.getValue("ClientProductSelectionPanel.RadioButton2Name", Locale.ENGLISH);
            String strLCMDesc = customCodePanelProxy.getValue("ClientProductSelectionPanel.RadioButton2Desc");
            if (strLCMDesc.isEmpty())
                strLCMDesc = customCodePanelProxy.getValue("ClientProductSelectionPanel.RadioButton2Desc",
                        Locale.ENGLISH);
            dataEntryPanel.add(makeRadioButtonField(clientProduct.LCM, strLCM, strLCMDesc, m_bLCMEnabled), gbc);
            replay.register("$CA_LCM$", String.valueOf(m_bLCMEnabled));

            gbc.gridy = 4;
            String strDCube = customCodePanelProxy.getValue("ClientProductSelectionPanel.RadioButton3Name");
            if (strDCube.isEmpty())
                strDCube = customCodePanelProxy.getValue("ClientProductSelectionPanel.RadioButton3Name", Locale.ENGLISH);
            String strDCubeDesc = customCodePanelProxy.getValue("ClientProductSelectionPanel.RadioButton3Desc");
            if (strDCubeDesc.isEmpty())
                strDCubeDesc = customCodePanelProxy.getValue("ClientProductSelectionPanel.RadioButton3Desc",
                        Locale.ENGLISH);
            dataEntryPanel.add(makeRadioButtonField(clientProduct.DCUBE, strDCube, strDCubeDesc, m_bDCUBEEnabled),
                    gbc);
            // The DCUBE row is registered under the $CA_DCUBEMODEL$ variable name, which is the
            // name okToContinue also sets.
            replay.register("$CA_DCUBEMODEL$", String.valueOf(m_bDCUBEEnabled));

            gbc.gridy = 5;
            String strDQA = customCodePanelProxy.getValue("ClientProductSelectionPanel.RadioButton4Name");
            if (strDQA.isEmpty())
                strDQA = customCodePanelProxy.getValue("ClientProductSelectionPanel.RadioButton4Name", Locale.ENGLISH);
            String strDQADesc = customCodePanelProxy.getValue("ClientProductSelectionPanel.RadioButton4Desc");
            if (strDQADesc.isEmpty())
                strDQADesc = customCodePanelProxy.getValue("ClientProductSelectionPanel.RadioButton4Desc",
                        Locale.ENGLISH);
            dataEntryPanel.add(makeRadioButtonField(clientProduct.DQA, strDQA, strDQADesc, m_bDQAEnabled), gbc);
            replay.register("$CA_DQA$", String.valueOf(m_bDQAEnabled));
            add(dataEntryPanel);

            gbc.gridy = 6;

            String strJupyter = customCodePanelProxy.getValue("ClientProductSelectionPanel.RadioButton5Name");
            if (strJupyter.isEmpty())
                strJupyter = customCodePanelProxy.getValue("ClientProductSelectionPanel.RadioButton5Name", Locale.ENGLISH);
            String strJupyterDesc = customCodePanelProxy.getValue("ClientProductSelectionPanel.RadioButton5Desc");
            if (strJupyterDesc.isEmpty())
                strJupyterDesc = customCodePanelProxy.getValue("ClientProductSelectionPanel.RadioButton5Desc",
                        Locale.ENGLISH);
            
            dataEntryPanel.add(makeRadioButtonField(clientProduct.JUPYTER, strJupyter, strJupyterDesc, m_bJUPYTEREnabled), gbc);
            replay.register("$CA_JUPYTER$", String.valueOf(m_bJUPYTEREnabled));
            // The same panel object is added again. AWT removes a component from its current
            // parent before adding it, so it is present only once, and the Jupyter row added after
            // the first add still shows.
            add(dataEntryPanel);

            inited = true;
        }
        return true;
    }

    /**
     * The checks are substring tests on one string. For example, a list that contains
     * "CACLIENT_lcm" enables LCM, and so would any longer name that contains that text. Flags are
     * only ever set to true here.
     */
    private void InitializeProductVariables(CustomCodePanelProxy customCodePanelProxy) {
        strInstallables = CARepositoryState.GetRepositoryState().GetInstallablesAsList();

        if (strInstallables.contains("CACLIENT_fm")) {
            m_bFMEnabled = true;
        }
        if (strInstallables.contains("CACLIENT_lcm")) {
            m_bLCMEnabled = true;
        }
        if (strInstallables.contains("CACLIENT_dcubemodel")) {
            m_bDCUBEEnabled = true;
        }
        if (strInstallables.contains("CACLIENT_dqa")) {
            m_bDQAEnabled = true;
        }
        if (strInstallables.contains("CA_JupyterServer")) {
            m_bJUPYTEREnabled = true;
        }
        if (strInstallables.contains("CA_SDK")) {
            m_bSDKEnabled = true;
        }
    }

    /**
     * Returns a one-column panel holding a left-aligned label in boldSubTitleFont.
     */
    private Panel makeLabelField(String labelText, int hgap) {
        Panel panel = new Panel(new GridLayout(0, 1));
        JLabel label = new JLabel(labelText, SwingConstants.LEFT);
        label.setFont(boldSubTitleFont);
        panel.add(label);
        return panel;
    }

    /**
     * Builds a two-row block: the radio button on row 0 and its wrapped description on row 1. The
     * switch stores each button in its own field so okToContinue can test it later.
     */
    private Panel makeRadioButtonField(clientProduct nProduct, String strButtonName, String strButtonDescription,
            boolean bEnabled) {
        Panel panel = new Panel(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.weightx = 1.0;
        gbc.weighty = 0;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(1, 1, 1, 1);
        gbc.fill = GridBagConstraints.HORIZONTAL;

        switch (nProduct) {
        case FM:
            m_rdoButtonFM = makeRadioButton(strButtonName, bEnabled);
            panel.add(m_rdoButtonFM, gbc);
            break;
        case LCM:
            m_rdoButtonLCM = makeRadioButton(strButtonName, bEnabled);
            panel.add(m_rdoButtonLCM, gbc);
            break;
        case DCUBE:
            m_rdoButtonDCUBE = makeRadioButton(strButtonName, bEnabled);
            panel.add(m_rdoButtonDCUBE, gbc);
            break;
        case DQA:
            m_rdoButtonDQA = makeRadioButton(strButtonName, bEnabled);
            panel.add(m_rdoButtonDQA, gbc);
            break;
        case JUPYTER:
            m_rdoButtonJUPYTER = makeRadioButton(strButtonName, bEnabled);
            panel.add(m_rdoButtonJUPYTER, gbc);
            break;
        case SDK:
            m_rdoButtonSDK = makeRadioButton(strButtonName, bEnabled);
            panel.add(m_rdoButtonSDK, gbc);
            break;
        }

        JTextArea textArea = new JTextArea(strButtonDescription);
        textArea.setFont(plainFont);
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        // The description is disabled together with its button, so products that cannot be
        // installed appear greyed out.
        textArea.setEnabled(bEnabled);
        textArea.setOpaque(false);

        // add has already copied the constraints for the button, including a copy of its insets.
        // Changing the insets now affects only the description, which is indented by 20 pixels.
        gbc.insets.left = 20;
        gbc.insets.top = 1;
        gbc.gridy = 1;
        panel.add(textArea, gbc);

        return panel;
    }

    /**
     * Only the first enabled button is preselected. For example, if FM is not installable but LCM
     * is, the LCM button starts selected. If no product is enabled, no button is selected.
     */
    private JRadioButton makeRadioButton(String strButtonName, boolean bEnabled) {
        JRadioButton radioButton = new JRadioButton(strButtonName);
        // A null background makes the button take its parent's background.
        radioButton.setBackground(null);
        radioButton.setEnabled(bEnabled);
        radioButton.setFont(plainFont);

        if (bEnabled && !bRadioDefaultSelected) {
            radioButton.setSelected(true);
            bRadioDefaultSelected = true;
        }

        buttonGroup.add(radioButton);
        return radioButton;
    }

    /**
     * Implementation of the okToContinue method
     */
    @Override
    public boolean okToContinue() {
        // customCodePanelProxy here is the field inherited from CustomCodePanel, not the parameter
        // passed to setupUI.
        InstallerState.log.debug("Begin: CA_FM: ", customCodePanelProxy.substitute("$CA_FM$"));
        InstallerState.log.debug("Begin: CA_LCM: ", customCodePanelProxy.substitute("$CA_LCM$"));
        InstallerState.log.debug("Begin: CA_DCUBEMODEL: ", customCodePanelProxy.substitute("$CA_DCUBEMODEL$"));
        InstallerState.log.debug("Begin: CA_DQA: ", customCodePanelProxy.substitute("$CA_DQA$"));
        InstallerState.log.debug("Begin: CA_JUPYTER: ", customCodePanelProxy.substitute("$CA_JUPYTER$"));
        // All six variables are reset first. If the user goes back and picks a different product,
        // only the current choice ends up at "1".
        customCodePanelProxy.setVariable("$CA_FM$", "0");
        customCodePanelProxy.setVariable("$CA_LCM$", "0");
        customCodePanelProxy.setVariable("$CA_DCUBEMODEL$", "0");
        customCodePanelProxy.setVariable("$CA_DQA$", "0");
        customCodePanelProxy.setVariable("$CA_JUPYTER$", "0");
        customCodePanelProxy.setVariable("$CA_SDK$", "0");

        // The chain checks the buttons in row order and acts on the first selected one. With no
        // selection, every variable stays "0" and the manifest is not updated. The FM to Jupyter
        // buttons are used without a null check, so setupUI must have built them.
        if (m_rdoButtonFM.isSelected()) {
            customCodePanelProxy.setVariable("$CA_FM$", "1");
            CARepositoryState.GetRepositoryState()
                    .UpdateInstallSelectedManifestForClient(InstallerState.INSTALLABLEID.FM);
        } else if (m_rdoButtonLCM.isSelected()) {
            customCodePanelProxy.setVariable("$CA_LCM$", "1");
            CARepositoryState.GetRepositoryState()
                    .UpdateInstallSelectedManifestForClient(InstallerState.INSTALLABLEID.LCM);
        } else if (m_rdoButtonDCUBE.isSelected()) {
            customCodePanelProxy.setVariable("$CA_DCUBEMODEL$", "1");
            CARepositoryState.GetRepositoryState()
                    .UpdateInstallSelectedManifestForClient(InstallerState.INSTALLABLEID.DCUBEMODEL);
        } else if (m_rdoButtonDQA.isSelected()) {
            customCodePanelProxy.setVariable("$CA_DQA$", "1");
            CARepositoryState.GetRepositoryState()
                    .UpdateInstallSelectedManifestForClient(InstallerState.INSTALLABLEID.DQA);
        } else if (m_rdoButtonJUPYTER.isSelected()) {
            customCodePanelProxy.setVariable("$CA_JUPYTER$", "1");
            CARepositoryState.GetRepositoryState()
                    .UpdateInstallSelectedManifestForClient(InstallerState.INSTALLABLEID.JUPYTER);
        } else if (m_rdoButtonSDK != null && m_rdoButtonSDK.isSelected()) {
        	customCodePanelProxy.setVariable("$CA_SDK$", "1");
        	CARepositoryState.GetRepositoryState()
        	.UpdateInstallSelectedManifestForClient(InstallerState.INSTALLABLEID.SDK);
        }

        InstallerState.log.debug("End: CA_FM: ", customCodePanelProxy.substitute("$CA_FM$"));
        InstallerState.log.debug("End: CA_LCM: ", customCodePanelProxy.substitute("$CA_LCM$"));
        InstallerState.log.debug("End: CA_DCUBEMODEL: ", customCodePanelProxy.substitute("$CA_DCUBEMODEL$"));
        InstallerState.log.debug("End: CA_DQA: ", customCodePanelProxy.substitute("$CA_DQA$"));
        InstallerState.log.debug("End: CA_JUPYTER: ", customCodePanelProxy.substitute("$CA_JUPYTER$"));

        // Always returns true, so this panel never stops the installer from moving on.
        return true;
    }
}
