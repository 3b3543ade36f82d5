package unnamed;

import com.zerog.ia.api.pub.CustomCodeRule;

/**
 * Checks to see if custom code variable $lax.nl.env.JAVA_HOME$ is set, and if so copies it to $USER_JAVA_HOME$.
 */
public class IsJavaHomeSet extends CustomCodeRule  
{

	@Override
	public boolean evaluateRule()
	{
       // The rule passes only when JAVA_HOME is set, and copies it into $USER_JAVA_HOME$ as a side
       // effect.
       String JavaHomeVar = (String)ruleProxy.getVariable("$lax.nl.env.JAVA_HOME$"); // Retrieve the JAVA_HOME environment variable
       if (JavaHomeVar != null)
       {
    	   ruleProxy.setVariable("$USER_JAVA_HOME$", JavaHomeVar);    
           return true;
       }
       else
           return false;
    }
}
