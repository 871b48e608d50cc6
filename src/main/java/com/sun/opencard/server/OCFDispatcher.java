/*
 * Turns a client request into a reflective method call and returns a string: either the invoked
 * method's result or an error code wrapped by OCFReturnValues. A request carries a service name, a
 * method name, a caller UID and a vector of OCFParameters. For card services it checks the client
 * handle, the card handle and access, then opens the card service. It swaps the two handle
 * parameters for the service object and the stored pin, consults an optional authorize method,
 * invokes the named method, and stores the pin after a successful validateAndUnlock. OCF services
 * are invoked directly on an OCFService built for the caller's UID.
 */
package com.sun.opencard.server;

import com.sun.opencard.common.OCFConstants;
import com.sun.opencard.common.OCFDebug;
import com.sun.opencard.common.OCFParameters;
import com.sun.opencard.common.OCFReturnValues;
import com.sun.opencard.opt.security.CertificateAlias;
import com.sun.opencard.opt.security.PrivateKeyAlias;
import com.sun.opencard.service.ocf.OCFService;
import com.sun.opencard.utils.OCFUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

import opencard.core.service.CardService;
import opencard.core.service.SmartCard;

public class OCFDispatcher
{

    private final String VALIDATE_AND_UNLOCK = "validateAndUnlock";
    private final String AUTHORIZE_METHOD_NAME = "authorize";

    /**
     * Fills args by position, converting each client value by the declared parameter's class name.
     * It returns null on success, or an error code when a client or card handle is unknown or a
     * client handle belongs to another UID. The client must send at least as many values as the
     * method declares, or elementAt throws; extra values are ignored, and types not listed here
     * leave their slot null.
     */
    private String createArgs(Class[] methodParams, Vector clientParams,
                 Object[] args, long callerUID) throws Exception
    {
        int i;
        Class param = null;

        for (i = 0; i < methodParams.length; i++)
        {
            param = methodParams[i];
            Object cp = ((OCFParameters) clientParams.elementAt(i)).getValue();
            // Raw bytes are kept for the byte[] and Hashtable cases; every other type is parsed
            // from text.
            byte[] cpbytes = cp instanceof byte[] ? (byte[])cp : null;
            // Check if the client has sent the parameter "null".
            
            if (cp == null)
                args[i] = null;
            else
            {
                // Decoded with the platform charset; for example, the bytes of "42" for an int
                // parameter become "42" and then Integer 42, while text that is not a number
                // throws NumberFormatException.
                if (cpbytes != null)
                    cp = new String(cpbytes);
                if (param.getName().equals("java.lang.Integer") ||
                    param.getName().equals("int"))
                    args[i] = Integer.valueOf((String)cp);
                else if (param.getName().equals("java.lang.Long") ||
                         param.getName().equals("long"))
                    args[i] = Long.valueOf((String)cp);
                else if (param.getName().equals("java.lang.Float") ||
                         param.getName().equals("float"))
                    args[i] = Float.valueOf((String)cp);
                else if (param.getName().equals("java.lang.String"))
                {
                    // The text "null" is passed on as a null String.
                    if ( ((String)cp).equals("null")  )
                        args[i] = null;
                    else
                        args[i] = cp;
                }
                else if (param.getName().equals("java.lang.Boolean") ||
                         param.getName().equals("boolean"))
                    args[i] = Boolean.valueOf((String)cp);
                else if (param.getName().equals("com.sun.opencard.server.OCFClientHandle"))
                {
                    // The handle number arrives as decimal text.
                    OCFClientHandle chdl = OCFServer.getClientHandle(Long.parseLong((String)cp));
                    if (chdl == null)
                        return OCFConstants.OCF_INVALID_CLIENT;
                    else if (callerUID != 0 && callerUID != chdl.getUID())
                        return OCFConstants.OCF_INVALID_CLIENT;
                    else
                        args[i] = chdl;
                }
                else if (param.getName().equals("com.sun.opencard.server.OCFCardHandle"))
                {
                    // Unknown card handle numbers stop the conversion with OCF_INVALID_CARD.
                    OCFCardHandle chdl = OCFServer.getCardHandle(Long.parseLong((String)cp));
                    if (chdl == null)
                        return OCFConstants.OCF_INVALID_CARD;
                    // A caller UID of 0 skips the ownership check, so that caller may pass any
                    // existing client handle.
                    args[i] = chdl;
                }
                else if (param.getName().equals("opencard.core.service.CardService"))
                    args[i] = (CardService)cp;
                else if (param.getName().equals("[B"))
                    args[i] = cpbytes != null ? cpbytes : ((String)cp).getBytes();
                else if (param.getName().equals("opencard.opt.security.PrivateKeyRef"))
                    args[i] = new PrivateKeyAlias((String)cp);
                else if (param.getName().equals("com.sun.opencard.opt.security.CertificateRef"))
                    args[i] = new CertificateAlias((String)cp);
                else if (param.getName().equals("java.util.Hashtable"))
                {
                    ByteArrayInputStream inbytearr =
                        new ByteArrayInputStream(cpbytes != null ? cpbytes : ((String)cp).getBytes());
                    // Deserializes the value but resolves only classes accepted by
                    // isStandardClassName; any other class named in the stream raises
                    // InvalidClassException before it is loaded.
                    ObjectInputStream inobstr = new ObjectInputStream(inbytearr)
                    {
                        protected Class resolveClass(ObjectStreamClass desc)
                            throws IOException, ClassNotFoundException
                        {
                            if (!isStandardClassName(desc.getName()))
                                throw new InvalidClassException(desc.getName(), "class not accepted");
                            return super.resolveClass(desc);
                        }
                    };
                    // Whatever object the stream holds is placed in the slot.
                    args[i] = inobstr.readObject();
                }
            }
        }
        return null;
    }


    /**
     * Accepts a JVM class name only if its element class is in a java. package, or if it is a
     * primitive array. For example, "java.util.Hashtable" and "[I" pass, "[Ljava.lang.String;"
     * reduces to "java.lang.String" and passes, "[[" has no element and fails, and "com.x.Y"
     * fails.
     */
    private static boolean isStandardClassName(String name)
    {
        int dims = 0;
        while (dims < name.length() && name.charAt(dims) == '[')
            dims++;
        if (dims == 0)
            return name.startsWith("java.");
        if (dims >= name.length())
            return false;
        if (name.charAt(dims) != 'L')
            return true;
        if (!name.endsWith(";"))
            return false;
        return name.substring(dims + 1, name.length() - 1).startsWith("java.");
    }

    /**
     * The first two client values must be byte arrays holding the decimal client and card handle
     * numbers; the rest are the target method's own arguments. Once a SmartCard is obtained, it is
     * closed on every return path.
     */
    public String dispatchCardService(String serviceName, String method_name, long uid, Vector clientParams)
    {
        SmartCard card = null;

        try
        {
            //Check if client handle given is valid and retreive Its value
            OCFClientHandle chdl = OCFServer.getClientHandle(Long.parseLong(new String(
                        (byte[])((OCFParameters)clientParams.elementAt(0)).getValue())));
            // A caller UID of 0 skips the ownership check here too.
            if (chdl == null || (uid != 0 && uid != chdl.getUID()))
                return new OCFReturnValues(OCFConstants.OCF_INVALID_CLIENT, null).getReturnValues();

            //Check if the cardhandle is a valid one and its Value
            OCFCardHandle cdl = OCFServer.getCardHandle(Long.parseLong(new String(
                        (byte[])((OCFParameters)clientParams.elementAt(1)).getValue())));
            if (cdl == null)
                return new OCFReturnValues(OCFConstants.OCF_INVALID_CARD, null).getReturnValues();

            //test if client has access to it
            if (! cdl.isAccessGranted(chdl))
                return new OCFReturnValues(OCFConstants.OCF_CARD_LOCKED, null).getReturnValues();

            // The INT_-prefixed name gives the class whose methods are invoked, and the bare name
            // gives the card service class to open; both are found through the
            // cardservicelocations lookup.
            Class intf = OCFUtils.getClass("INT_" + serviceName, "cardservicelocations");
            // A new instance is created for every request.
            Object implobj = intf.newInstance();

            Class implClass = OCFUtils.getClass(serviceName, "cardservicelocations");

            card = cdl.getSmartCard();

            // Returns without closing, because no card was obtained.
            if (card == null)
            {
                OCFDebug.debugln("OCFDispatcher: card is NULL");
                return new OCFReturnValues(OCFConstants.OCF_NOCARD, null).getReturnValues();
            }

            CardService cSrv = OCFUtils.getCardService(card, implClass ,cdl);

            if (cSrv == null)
            {
                OCFDebug.debugln("OCFDispatcher: cardService is NULL");
                card.close();
                return new OCFReturnValues(OCFConstants.OCF_SERVICE_NOT_SUPPORTED, null).getReturnValues();
            }

            // Replaces the two handle entries with the service object and the stored pin, so the
            // target method's first two parameters receive CardService and String; for example,
            // [client, card, x] becomes [service, pin, x]. This changes the caller's vector.
            clientParams.removeElementAt(0);
            clientParams.removeElementAt(0);
            clientParams.insertElementAt(new OCFParameters("Object", cSrv, false), 0);
            String pin = cdl.getPin();
            // An unset pin is passed as an empty string; createArgs would turn the text "null"
            // into a null String.
            if (pin == null)
                pin = "";

            clientParams.insertElementAt(new OCFParameters("String", pin, false), 1);

            // Runs before the target method, so a refused caller gets OCF_UNAUTHORIZED_ACCESS and
            // the method never runs.
            boolean ret = isAuthorized(intf, implobj, cSrv, cdl, uid);
            
		if (!ret)
		{
		    card.close();
	                return new OCFReturnValues(OCFConstants.OCF_UNAUTHORIZED_ACCESS, null).getReturnValues();
		}

            //Do the actual invoke and storage if needed

            String retValue = invokeMethod(intf, implobj , method_name , clientParams, uid);
            // Reads the vector after the swap above, so index 2 is the first client argument that
            // follows the pin.
            retValue = doPinProcessing(method_name, retValue, cdl, clientParams, uid);
            card.close();
            OCFDebug.debugln( "OCFDispatcher returning:: " + retValue);
            return retValue;
        }

        catch (Exception ex)
        {
            // If closing the card also fails, that close error's message replaces the original one
            // in the reply.
            ex.printStackTrace();
            try
            {
                if (card != null)
                    card.close();
            }
            catch (Exception exception)
            {
                return new OCFReturnValues(OCFConstants.OCF_EXCEPTION, exception.getMessage()).getReturnValues();
            }

            return new OCFReturnValues(OCFConstants.OCF_EXCEPTION, ex.getMessage()).getReturnValues();
        }
    }

    /**
     * No handle or access checks are made here; parameters are converted as they arrived, and any
     * public method of OCFService, inherited ones included, can be matched by name.
     */
    public String dispatchOCFService(String serviceName, String method_name, long uid, Vector clientParams)
    {
        OCFService obj = new OCFService(uid);
        return invokeMethod(obj.getClass(), obj, method_name, clientParams, uid);
    }


    /**
     * Only a validateAndUnlock result that reports success stores anything; results of other
     * methods pass through unchanged.
     */
    private String doPinProcessing(String method_name, String retValue, OCFCardHandle cdl,
            Vector clientParams, long uid)
        throws Exception
    {
        OCFReturnValues rVal = new OCFReturnValues(OCFConstants.OCF_SUCCESS, null);

        OCFDebug.debugln( "doPinProcessing"+ " : method : " + method_name);
        // The pin is only stored when validateAndUnlock succeeded.
        if (method_name.equals(VALIDATE_AND_UNLOCK))
        {
            // Success is detected by the code appearing anywhere in the returned text.
            if (retValue.indexOf(OCFConstants.OCF_SUCCESS) != -1)
            {
                OCFDebug.debugln( "doPinProcessing setting Pin");
                // Stores the first argument after the pin, which the client sent as bytes.
                cdl.setPin(new String((byte[])((OCFParameters)clientParams.elementAt(2)).getValue()));

                // A nonzero caller UID becomes the card handle's UID, which isAuthorized later
                // passes to authorize as the owner.
                if (uid != 0)
                    cdl.setUID(uid);

                // The method's own return text is replaced by a plain success value.
                return rVal.getReturnValues();
            }
            else
                return retValue;
        }
        else
            return retValue;
    }
    /**
     * This method is used to retieve the method of the factory class
     * that should be invoked on the instance of the class. Once the method
     * is identified the associated parameters are created and the method is
     * invoked using java reflection mechanisms.
     */

    protected String invokeMethod(Class cls, Object instance, String method_name, Vector args, long uid)
    {
        int i;
        // Only the first public method with this name is tried, in getMethods order, so overloads
        // are not told apart by argument count or type.
        Method[] methods = cls.getMethods();
        String return_value = null;
        for (i = 0 ; i < methods.length ; i++)
        {
            if (methods[i].getName().equals(method_name))
            {
                Class params[] = methods[i].getParameterTypes();
                Object call_args[] = new Object[params.length];
                String error = null;
                try
                {
                    // Conversion problems come back as an error code string, while exceptions
                    // thrown during conversion become OCF_PARAMETER_ERROR.
                    error = createArgs(params, args, call_args, uid);
                }

                catch (Exception ex)
                {
                    ex.printStackTrace();
                    return new OCFReturnValues(OCFConstants.OCF_PARAMETER_ERROR, null).getReturnValues();
                }

                if (error != null)
                {
                    return new OCFReturnValues(error, null).getReturnValues();
                }

                try
                {
                    // The target must return a String; other reflection errors not caught below go
                    // on to the caller.
                    return_value = (String)methods[i].invoke(instance, call_args);
                }

                catch (InvocationTargetException ex)
                {
                    // Reports the exception the invoked method threw, not the reflection wrapper.
                    return new OCFReturnValues(OCFConstants.OCF_EXCEPTION, ex.getTargetException().toString()).getReturnValues();
                }

                catch (IllegalAccessException ex)
                {
                    return new OCFReturnValues(OCFConstants.OCF_EXCEPTION, ex.getMessage() ).getReturnValues();
                }

                break;
            }
        }

        // i reaches the array length only when no name matched, since a match always returns or
        // breaks.
        if (i == methods.length)
        {
            return new OCFReturnValues(OCFConstants.OCF_EXCEPTION, "No such Method Found :: " + method_name).getReturnValues();
        }

        // Null when the invoked method returned null.
        return return_value;
    }

    /**
     * Calls the first method named authorize, if there is one, with the card service, the card
     * handle's stored UID, the caller UID and a fourth string argument. It returns that method's
     * Boolean result, and true when the class has no such method.
     */
    private boolean isAuthorized(Class cls, Object instance, CardService srv, 
			    OCFCardHandle cdl, long uid)
    throws Exception
    {
        OCFDebug.debugln( "In isAuthorized");
		 Object call_args[] = new Object[4];
		 Boolean retValue = Boolean.FALSE;
		 call_args[0] = srv;
		 // Both UIDs are passed as decimal strings.
		 call_args[1] = Long.toString(cdl.getUID());
		 call_args[2] = Long.toString(uid);
		// The fourth argument is the literal name "authorize", not the requested method name.
		call_args[3] = AUTHORIZE_METHOD_NAME;
		 Method[] methods = cls.getMethods();
             int i;
             for (i = 0 ; i < methods.length ; i++)
             {
       	         if (methods[i].getName().equals(AUTHORIZE_METHOD_NAME))
       		 {
       			 retValue = (Boolean)methods[i].invoke(instance, call_args);
       			 break;
       		 }
       	     }
		    // No authorize method means access is not restricted.
		    if (i == methods.length)
			retValue = Boolean.TRUE;

		    // A null result from authorize throws NullPointerException here.
		    return retValue.booleanValue();
		 
	 }
	
}
