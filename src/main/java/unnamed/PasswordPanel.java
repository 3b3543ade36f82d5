/*
 * Builds a credential panel with a user name field and two masked password fields, checks the
 * entries against fixed rules, and writes accepted values back as variables through the panel
 * proxy. setupUI lays out the widgets once and records each field in an insertion-ordered map
 * keyed by variable name. panelIsDisplayed fills the fields from the current variable values, and
 * okToContinue walks the same map in order to validate and store them. Each failed check shows a
 * localized message dialog and keeps the user on the panel.
 */
package unnamed;

import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.CustomCodePanelProxy;
import com.zerog.ia.api.pub.ReplayVariableService;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.util.LinkedHashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

public class PasswordPanel extends CustomCodePanel {
	private boolean inited = false;
	private Font plainFont;
	private Font boldFont;
	private Font boldSubTitleFont;
	/**
	 * Maps each variable name to its input field in creation order: user, password, confirmation.
	 * okToContinue depends on this order, because the password must be read before the
	 * confirmation is compared with it.
	 */
	private Map<String, JTextField> varName2TextField = new LinkedHashMap<String, JTextField>();
	String databaseType = "";

	/*
	 * Password must be a minimum of 15 characters and maximum of 20 characters
	 * Password must have at least one lower case letter. Password must have at
	 * least one upper case letter Password must have at least one number
	 * Password must have at least one special character
	 */
	private static final String PASSWORD_PATTERN = "((?=.*\\d)(?=.*[a-z])(?=.*[A-Z])(?=.*[!@#$]).{15,20})";

	// Username pattern limitations
	// Upper and lowercase letters
	// Numbers
	// No spaces
	// Can start only with upper or lowercase letter
	// Can contain dot .
	// Can contain underscore _
	// Can be 5 to 20 characters long
	private static final String USERNAME_PATTERN = "[a-zA-Z]{1}([a-zA-Z0-9]|[._]){4,19}$";

	/**
	 * Shows a modal dialog with no parent component and prefixes the title with Error:, using the
	 * information icon; it returns only after the user dismisses it.
	 */
	public static void infoBox(String infoMessage, String titleBar) {
		JOptionPane.showMessageDialog(null, infoMessage, "Error: " + titleBar, JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Both validators use matches(), so the whole trimmed entry must fit. Example: Abcdefghijk123!
	 * is 15 characters with a digit, both cases and ! and passes; the same text without the ! is
	 * 14 characters with no special character and fails.
	 */
	private Pattern pattern = Pattern.compile(PASSWORD_PATTERN);
	private Matcher matcher;

	/**
	 * Each call replaces the shared matcher field with a fresh one, so the result depends only on
	 * the argument.
	 */
	public boolean validateWindowsCredReq(String password) {
		matcher = pattern.matcher(password);
		return matcher.matches();

	}

	private Pattern userpattern = Pattern.compile(USERNAME_PATTERN);
	private Matcher usermatcher;

	/**
	 * Accepts a letter followed by 4 to 19 letters, digits, dots or underscores, which is 5 to 20
	 * characters in all. a.b_1 passes, 1abcd fails on its first character, and abcd fails because
	 * it is 4 long.
	 */
	public boolean validateWindowsUserReq(String user) {
		usermatcher = userpattern.matcher(user);
		return usermatcher.matches();

	}

	@Override
	public boolean setupUI(CustomCodePanelProxy customCodePanelProxy) {
		// The layout is built only on the first call. Later calls return true without touching the
		// widgets, so the fields and map entries are not duplicated.
		if (!inited) {
			String fontName = "SansSerif";
			int fontSize = 14;
			plainFont = new Font(fontName, Font.PLAIN, fontSize);
			boldFont = new Font(fontName, Font.BOLD, fontSize);
			int fontBigSize = (System.getProperty("os.name").contains("Windows")) ? 16 : 14;
			boldSubTitleFont = new Font(fontName, Font.BOLD, fontBigSize);
			setLayout(new BorderLayout());
			Panel dataEntryPanel = new Panel();
			add(dataEntryPanel, BorderLayout.NORTH);
			dataEntryPanel.setLayout(new GridBagLayout());
			// The constraints object is reused for every row with only gridy changed: 0 title, 1
			// prompt, 2 user, 3 password, 4 confirmation.
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.weightx = 1;
			gbc.weighty = 0;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = new Insets(11, 11, 0, 11);
			gbc.fill = GridBagConstraints.HORIZONTAL;
			Panel p = new Panel();
			String text1 = customCodePanelProxy.getValue("PasswordCustomPanel.textarea1");
			// An empty localized string falls back to the English resource; the same pattern
			// repeats for the labels and messages below.
			if(text1.equals("")) {
				text1 = customCodePanelProxy.getValue("PasswordCustomPanel.textarea1", Locale.ENGLISH);
			}
			String text2 = customCodePanelProxy.getValue("PasswordCustomPanel.textarea2");
			if(text2.equals("")) {
				text2 = customCodePanelProxy.getValue("PasswordCustomPanel.textarea2", Locale.ENGLISH);
			}

			JTextArea topPrompt = new JTextArea(text1+text2);
			topPrompt.setRows(5);
			topPrompt.setEditable(false);
			topPrompt.setFont(plainFont);
			topPrompt.setOpaque(false);
			topPrompt.setLineWrap(true);
			topPrompt.setWrapStyleWord(true);

			// Register each variable in the replay recorder so its value doesn't
			// show up
			// in clear text in uninstall and readme files and get an instance of
			// the replay
			// recorder to set the variable like "secure" for passwords in the
			// instance file.
			ReplayVariableService replay = (ReplayVariableService) customCodePanelProxy.getService(ReplayVariableService.class);
			dataEntryPanel.add(makeLabelField(customCodePanelProxy.getValue("PasswordCustomPanel.CreateCredentials"), 20), gbc);
			gbc.gridy = 1;
			dataEntryPanel.add(topPrompt, gbc);

			gbc.gridy = 2;
		    String userlabel = customCodePanelProxy.getValue("PasswordCustomPanel.user");
			if(userlabel.equals("")) {
				userlabel = customCodePanelProxy.getValue("PasswordCustomPanel.user", Locale.ENGLISH);
			}
			dataEntryPanel.add(makeEditField(userlabel, "$BISRVR_COGNOSUSER$", 20), gbc);
			replay.register("$BISRVR_COGNOSUSER$", userlabel);
			gbc.gridy = 3;
			String pwlabel = customCodePanelProxy.getValue("PasswordCustomPanel.password");
			if(pwlabel.equals("")) {
				pwlabel = customCodePanelProxy.getValue("PasswordCustomPanel.password", Locale.ENGLISH);
			}
			// JPasswordField extends JTextField, so the masked fields share the map and the
			// getText calls with the user field.
			dataEntryPanel.add(makePasswordField(pwlabel, "$BISRVR_COGNOSUSER_PASSWORD$", 29), gbc);
			replay.register("$BISRVR_COGNOSUSER_PASSWORD$", pwlabel);
			replay.addVariableException("$BISRVR_COGNOSUSER_PASSWORD$", 4);
			gbc.gridy = 4;
			String pwcnflabel = customCodePanelProxy.getValue("PasswordCustomPanel.cnfpassword");
			if(pwcnflabel.equals("")) {
				pwcnflabel = customCodePanelProxy.getValue("PasswordCustomPanel.cnfpassword", Locale.ENGLISH);
			}
			// The confirmation field is created last, so it is the last map entry and is checked
			// after the password.
			dataEntryPanel.add(makePasswordField(pwcnflabel, "$BISRVR_COGNOSUSER_CONFIRM_PASSWORD$", 21), gbc);
			replay.addVariableException("$BISRVR_COGNOSUSER_CONFIRM_PASSWORD$", 4);
			inited = true;
		}
		return true;
	}

	private Panel makeEditField(String labelText, String varName, int hgap) {
		// Zero rows and one column stack the label above its field.
		Panel panel = new Panel(new GridLayout(0, 1));
		panel.add(makeLabel(labelText));
		Border blackLine=new LineBorder(Color.GRAY, 1, true);
		JTextField tf = new JTextField();
		tf.setFont(plainFont);
		tf.setBorder(blackLine);
		tf.setPreferredSize(new Dimension(300, 20));
		panel.add(tf);
		varName2TextField.put(varName, tf);
		return panel;
	}

	private Panel makeLabelField(String labelText, int hgap) {
		Panel panel = new Panel(new GridLayout(0, 1));
		JLabel label = new JLabel(labelText, SwingConstants.LEFT);
		label.setFont(boldSubTitleFont);
		panel.add(label);
		return panel;
	}

	private Panel makePasswordField(String labelText, String varName, int hgap) {
		Panel panel = new Panel(new GridLayout(0, 1));
		panel.add(makeLabel(labelText));
		Border blackLine=new LineBorder(Color.GRAY, 1, true);
		JPasswordField tf = new JPasswordField();
		tf.setBorder(blackLine);
		tf.setPreferredSize(new Dimension(300, 20));
		panel.add(tf);
		varName2TextField.put(varName, tf);
		return panel;
	}

	private JLabel makeLabel(String text) {
		JLabel label = new JLabel(text, SwingConstants.LEFT);
		label.setFont(plainFont);
		return label;
	}

	@Override
	public String getTitle() {
		return " ";
	}

	@Override
	public void panelIsDisplayed() {
		populate("$BISRVR_COGNOSUSER$");
		populate("$BISRVR_COGNOSUSER_PASSWORD$");
		populate("$BISRVR_COGNOSUSER_CONFIRM_PASSWORD$");
	}

	private void populate(String varName) {
		JTextField tf = varName2TextField.get(varName);
		String value = (String) customCodePanelProxy.getVariable(varName);
		tf.setText(value);
	}

	@Override
	public boolean okToContinue() {
		String pw = "";
		String user = "";
		for (Iterator<String> varnameIt = varName2TextField.keySet().iterator(); varnameIt.hasNext();) {
			String varName = varnameIt.next();
			JTextField tf = varName2TextField.get(varName);
			String value = tf.getText();
			// Surrounding whitespace is dropped before validation, and the trimmed text is what
			// gets stored.
			value = value.trim();

			if (varName.equals("$BISRVR_COGNOSUSER$")) {
				user = value;
				if (!validateWindowsUserReq(user)) {
					String badpw = customCodePanelProxy.getValue("PasswordCustomPanel.userrule");
					if(badpw.equals("")) {
						badpw = customCodePanelProxy.getValue("PasswordCustomPanel.userrule", Locale.ENGLISH);
					}
					infoBox(badpw, customCodePanelProxy.getValue("PasswordCustomPanel.userinfotitle"));
					return false;
					
				}
			}
			if (varName.equals("$BISRVR_COGNOSUSER_PASSWORD$")) {
					pw = value;
				 if ( !validateWindowsCredReq(pw)) {
					String badpw = customCodePanelProxy.getValue("PasswordCustomPanel.pwrule");
					if(badpw.equals("")) {
						badpw = customCodePanelProxy.getValue("PasswordCustomPanel.pwrule", Locale.ENGLISH);
					}
					infoBox(badpw, customCodePanelProxy.getValue("PasswordCustomPanel.infotitle"));
					return false;
					}
				}
			if (varName.equals("$BISRVR_COGNOSUSER_CONFIRM_PASSWORD$")) {
				// Compares against the trimmed password captured earlier in this loop.
				if (!value.equals(pw)) {
					String badpw = customCodePanelProxy.getValue("PasswordCustomPanel.nomatch");
					if(badpw.equals("")) {
						badpw = customCodePanelProxy.getValue("PasswordCustomPanel.nomatch", Locale.ENGLISH);
					}
					infoBox(badpw, customCodePanelProxy.getValue("PasswordCustomPanel.infotitle"));
					return false;	
				}

			}
			// Reached only after this entry's checks pass. When a later entry fails, the earlier
			// ones have already been written.
			customCodePanelProxy.setVariable(varName, value);
		}
		return true;
	}

}
