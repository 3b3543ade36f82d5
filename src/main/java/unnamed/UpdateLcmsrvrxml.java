/*
 * Edits a server.xml under the install directory. install first runs the securityUtility tool from
 * that directory to encode the chosen password. On Windows it goes through cmd with JAVA_HOME set
 * to the bundled JRE; elsewhere the tool is run directly. It then calls updateXML, which sets the
 * HTTP port on the first httpEndpoint, adds the user to basicRegistry and its admins group, and
 * writes the file back in place. Uninstall does nothing. updateXML and isWindowsPlatform are
 * static and can be called on their own.
 */
package unnamed;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class UpdateLcmsrvrxml extends CustomCodeAction {

    /**
     * Parses the whole file into a DOM, changes it in memory, then rewrites the same path.
     * porttype chooses which port attribute changes: "http" sets httpPort, "https" sets httpsPort,
     * and any other value leaves both alone. Each checked parse or write failure prints its stack
     * trace and is rethrown as an InstallException that names the file.
     */
    public static void updateXML(String filepath, int port, String username,
                                 String passwd, String porttype) throws InstallException {
        try {
            DocumentBuilderFactory docFactory =
                DocumentBuilderFactory.newInstance();
            // Do not resolve external entities or DTDs
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

            Document doc = docBuilder.parse(filepath);
            // Only the first httpEndpoint element in the document is changed.
            Node httpNode =
                doc.getElementsByTagName("httpEndpoint").item(0);

            // Set Port number for http
            if ("http".equals(porttype)) {
                NamedNodeMap attr = httpNode.getAttributes();
                Node nodeAttr = attr.getNamedItem("httpPort");
                // Setting text content on an attribute node replaces the attribute's value, so a
                // port of 9300 is stored as the string "9300".
                nodeAttr.setTextContent(String.valueOf(port));
            }

            // Set Port number for https
            if ("https".equals(porttype)) {
                NamedNodeMap attr = httpNode.getAttributes();
                Node nodeAttr = attr.getNamedItem("httpsPort");
                nodeAttr.setTextContent(String.valueOf(port));
            }

            // Add the user to basicRegistry unless it is already there.
            Node reg =
                doc.getElementsByTagName("basicRegistry").item(0);
            // With no basicRegistry no user is added, but the port change is still written out.
            if (reg != null) {
                boolean userExists = false;
                Element enode = null;
                if (reg.getNodeType() == Node.ELEMENT_NODE)
                    enode = (Element)reg;
                if (enode != null) {
                    //check if basic registry user already exists
                    NodeList userNodes =
                        enode.getElementsByTagName("user");
                    if (userNodes != null) {
                        for (int i = 0;
                             i < userNodes.getLength(); i++) {
                            Node userNode = userNodes.item(i);
                            if (userNode.getNodeType() == Node.ELEMENT_NODE) {
                                Element el = (Element)userNode;
                                // The name comparison is exact and case-sensitive. A user element
                                // with no name attribute yields an empty string, so it matches
                                // only an empty username.
                                if (el.getAttribute("name").equals(username)) {
                                    userExists = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                // An existing user keeps its old password here, because the passwd argument is
                // used only when a new element is created.
                if (!userExists) {
                    // Add child in basicRegistry node
                    Element user = doc.createElement("user");
                    // Set name and password for new user
                    user.setAttribute("name", username);
                    user.setAttribute("password", passwd);
                    // Inserting before the first child puts the new user at the top of the
                    // registry; if the registry is empty, insertBefore with a null reference
                    // appends it instead.
                    reg.insertBefore(user, reg.getFirstChild());
                    if (enode != null) {
                        //check if basic registry admins group exists
                        NodeList groupNodes =
                            enode.getElementsByTagName("group");
                        if (groupNodes != null) {
                            for (int i = 0;
                                 i < groupNodes.getLength(); i++) {
                                Node groupNode = groupNodes.item(i);
                                if (groupNode.getNodeType() == Node.ELEMENT_NODE) {
                                    Element el = (Element)groupNode;
                                    // Only the first group named admins gets the new member. If
                                    // there is no such group, the user is added without any group
                                    // membership.
                                    if (el.getAttribute("name").equals("admins")) {
                                        // Add member in basicRegistry group admins node
                                        Element member =
                                            doc.createElement("member");
                                        // Set name for new member
                                        member.setAttribute("name",
                                                            username);
                                        el.insertBefore(member,
                                                         groupNode.getFirstChild());
                                        break;
                                    }

                                }
                            }
                        }
                    }
                }
            }
            // Write the content into xml file
            TransformerFactory transformerFactory =
                TransformerFactory.newInstance();
            Transformer transformer =
                transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT,
                                          "yes");
            // This property key is read by the JDK's built-in transformer and sets four-space
            // indentation; INDENT alone leaves the width up to the transformer.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount",
                                          "4");
            DOMSource source = new DOMSource(doc);
            // The same path that was parsed is overwritten, which works because the whole document
            // is already held in memory.
            StreamResult result = new StreamResult(new File(filepath));
            transformer.transform(source, result);
            System.out.println("Successfully updated the " + filepath);

        } catch (ParserConfigurationException pce) {
            pce.printStackTrace();
            throw new InstallException("Unable to update " + filepath + ": " + pce);
        } catch (TransformerException tfe) {
            tfe.printStackTrace();
            throw new InstallException("Unable to update " + filepath + ": " + tfe);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw new InstallException("Unable to update " + filepath + ": " + ioe);
        } catch (SAXException sae) {
            sae.printStackTrace();
            throw new InstallException("Unable to update " + filepath + ": " + sae);
        }
    }


    @Override
     public String getInstallStatusMessage() {
         return "Executing command..";
     }

     @Override
     public String getUninstallStatusMessage() {
         return "Executing command..";
     }

     @Override
     public void install(InstallerProxy ip) throws InstallException {
         // The relative pieces are joined with the platform separator and appended to the install
         // directory, giving for example "<installdir>/wlp/usr/servers/lcm/server.xml" on Unix.
         String VAR_SERVER_XML= File.separator + "wlp" + File.separator + "usr" +
                 File.separator +"servers"+File.separator+"lcm"+File.separator+"server.xml";
         String VAR_SECURITY_UTILITY_PATH=File.separator +"wlp"+
                                          File.separator +"bin"+File.separator+"securityUtility";
         String VAR_JRE=File.separator +"ibm-jre"+File.separator +"jre";
         // On Windows the tool path is wrapped in quotes so that a path containing spaces stays a
         // single token for cmd.
         String VAR_QUOTE="\"";
         if(!isWindowsPlatform()){
             VAR_QUOTE="";
         }

         String filepath = ip.getVariable("$USER_INSTALL_DIR$")+VAR_SERVER_XML;
         // The cast requires AVAILABLE_PORT to be held as an Integer; any other type throws
         // ClassCastException.
         int port = (Integer)ip.getVariable("$AVAILABLE_PORT$");
         String user = (String)ip.getVariable("$BISRVR_COGNOSUSER$");
         String passwd = (String)ip.getVariable("$BISRVR_COGNOSUSER_PASSWORD$");
         String wlpbinpath=ip.getVariable("$USER_INSTALL_DIR$")+VAR_SECURITY_UTILITY_PATH;
         String jrepath=ip.getVariable("$USER_INSTALL_DIR$")+VAR_JRE;
         BufferedReader in = null;
         String encPasswd= "";

         try {
             Process proc=null;
             if(isWindowsPlatform()) {
                 // With /s, cmd strips only the outermost pair of quotes, so the quoted tool path
                 // and the quoted password inside survive as separate tokens. For example, the
                 // command becomes ""C:\x\wlp\bin\securityUtility" encode "pw"".
                 ProcessBuilder pb = new ProcessBuilder("cmd", "/s", "/c",
                         "\"" + VAR_QUOTE + wlpbinpath + VAR_QUOTE + " encode " +
                         quoteForCmd(String.valueOf(passwd)) + "\"");
                 // JAVA_HOME is pointed at the bundled JRE so the tool runs on it, and it is set
                 // only in the Windows branch.
                 pb.environment().put("JAVA_HOME", jrepath);
                 proc = pb.start();
             }
            else
                proc = Runtime.getRuntime().exec(new String[] { wlpbinpath, "encode", passwd });
             in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
             String line = null;
             // the encoded password is the last line of output
             while((line = in.readLine()) != null) {
                 // Each line read overwrites the previous one, so only the final line of standard
                 // output is kept.
                 encPasswd = line;
             }
             in.close();
             // Output is read to the end before waiting, so the child process cannot stall on a
             // full output pipe.
             proc.waitFor();
         }
         catch (IOException | InterruptedException e) {
             // Launch or read failures are only printed here; the empty-result check below turns
             // them into an InstallException.
             e.printStackTrace();
         }
         // An empty result covers a tool that failed to start, one that printed nothing, and an
         // interrupted read.
         if (encPasswd.isEmpty()) {
             throw new InstallException("Unable to encode the password with " + wlpbinpath);
         }
         // The port always goes to the http attribute for this action.
         updateXML(filepath, port, user, encPasswd, "http");
     }

     @Override
     public void uninstall(UninstallerProxy up) throws InstallException { }

    // Quote an argument so that cmd treats its special characters literally
    private static String quoteForCmd(String arg) {
        // Wraps the argument in quotes and doubles any embedded quote, so ab"c becomes "ab""c".
        return "\"" + arg.replace("\"", "\"\"") + "\"";
    }

    public static boolean isWindowsPlatform(){
         // The check is a case-insensitive substring test on os.name, so "Windows 10" returns true
         // and "Linux" returns false.
         String os = System.getProperty("os.name");
         if(os.toLowerCase().indexOf("win") != -1)
             return true;
         else
             return false;
    }
}
