/*
 * Keeps two in-memory property tables, general settings from the opencard.properties file and key
 * entries from the .keys file, and routes every read, write and delete by name: names starting
 * with KEYS_PROP_PREFIX go to the key table, all others to the settings table. The static block
 * loads both tables when the class is first used. Writes to the settings table rewrite the whole
 * config file through a .new and .bak sequence and then notify registered PropertyChangeListeners;
 * key writes only rewrite the keys file. The class also resolves card service classes and
 * implementation classes from path lists kept in the settings.
 */
package com.sun.opencard.utils;

import com.sun.opencard.common.OCFConstants;
import com.sun.opencard.common.OCFDebug;
import com.sun.opencard.common.OCFException;
import com.sun.opencard.server.OCFCardHandle;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import opencard.core.service.CardService;
import opencard.core.service.CardServiceFactory;
import opencard.core.service.CardServiceRegistry;
import opencard.core.service.SmartCard;

public class OCFUtils {
  protected static final String OCF_CONFIG_FILE = "/etc/smartcard/opencard.properties";
  protected static final String OCF_CONFIG_FILE_BAK = "/etc/smartcard/opencard.properties.bak";
  protected static final String OCF_CONFIG_FILE_NEW = "/etc/smartcard/opencard.properties.new";
  protected static final String OCF_KEYS_FILE = "/etc/smartcard/.keys";
  protected static final String KEYS_PROP_PREFIX = "ocf.server.keys.";  
  /**
   * Replaced by a new table on each loadOCFProperties call, before the file is read, so it is
   * non-null even when loading fails.
   */
  protected static Properties ocfProperties = null;
  /**
   * Created once by loadOCFKeys and later used as the lock for key writes.
   */
  protected static Properties ocfKeys = null;
  protected static File ocfConfigFile = new File(OCF_CONFIG_FILE);
  protected static File ocfConfigFileBak = new File(OCF_CONFIG_FILE_BAK);
  protected static File ocfConfigFileNew = new File(OCF_CONFIG_FILE_NEW);
  /**
   * Listeners are kept in registration order, with no duplicates or nulls.
   */
  protected static Vector propertyChangeListeners = new Vector();

  static {
    try {
      System.out.println("OCFUtils : <init> load/update props");
      // The finally makes the keys load even when the properties file is missing or unreadable; a
      // failure from either is only printed, leaving the class usable with whatever tables exist.
      try {
        loadOCFProperties();
      } finally {
        loadOCFKeys();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public static void addPropertyChangeListener(PropertyChangeListener listener) {
    if (listener != null) {
      if (!propertyChangeListeners.contains(listener)) {
        propertyChangeListeners.addElement(listener);
      }
    }
  }

  /**
   * Returns the decoded bytes as a byte array typed as Object; a string that is not valid Base64
   * makes the decoder throw IllegalArgumentException.
   */
  public static Object decodeParams(String params) throws IOException {
    return Base64.getDecoder().decode(params);
  }

  public static Object deleteProperty(String property) throws Exception {
    OCFDebug.debugln("OCFUtils::deleteProperty");
    Object oldValue = null;
    // Key entries only rewrite the keys file and fire no listener event; other entries rewrite the
    // config file and notify listeners with the removed value as old value and null as new.
    if (property.startsWith(KEYS_PROP_PREFIX)) {
      synchronized (ocfKeys) {
        oldValue = ocfKeys.remove(property);
        try (FileOutputStream out = new FileOutputStream(OCF_KEYS_FILE)) {
          ocfKeys.store(out, null);
        }
      }
    } else {
      synchronized (ocfProperties) {
        oldValue = ocfProperties.remove(property);
        updateCardProperties(ocfProperties);
      }
      notifyListeners(ocfProperties, property, oldValue, null);
    }
    return oldValue;
  }

  public static String encodeParams(Object params) throws IOException {
    // The object's string form is turned into bytes with the platform default charset before
    // encoding.
    byte data[] = String.valueOf(params).getBytes();
    return Base64.getEncoder().encodeToString(data);
  }

  /**
   * Takes the first registry factory that knows the card's ID, then the first class it offers that
   * is cls or a subtype of cls, and asks the smartcard for that class. Returns null when no
   * factory or class matches.
   */
  public static CardService getCardService(SmartCard smartcard, Class cls, OCFCardHandle handle) throws Exception{
    Enumeration enumFactories = CardServiceRegistry.getRegistry().getCardServiceFactories();
    CardService cs = null;
    while (enumFactories.hasMoreElements()){
      CardServiceFactory factory = (CardServiceFactory)enumFactories.nextElement();
      if (factory.knows(handle.getCardID())){
        Enumeration enumFactoryClasses = factory.cardServiceClasses(handle.getCardID());
        while (enumFactoryClasses.hasMoreElements()){
          Class tmpClass = (Class)enumFactoryClasses.nextElement();
          if (cls.isAssignableFrom(tmpClass)) {
            cs = smartcard.getCardService(tmpClass, false);
            break;
          }
        }
        // Stops the outer loop as soon as a service was obtained; a factory that knows the card
        // but offers no matching class lets the search go on to the next factory.
        if (cs != null) break;
      }
    }
    return cs;
  }

  public static Class getClass(String className, String service) throws Exception {
    return getClass(className, service, null);
  }
  public static Class getClass(String className, String service, String prefix)  throws Exception {
    Class returnClass = null;

    // The setting holds space-separated package paths; a missing setting makes getProperty throw
    // before any class is tried.
    String paths = OCFUtils.getProperty(OCFConstants.OCF_SERVER_PROPERTY_PREFIX + service, null);
    if(paths != null) {
      StringTokenizer paths_tokens = new StringTokenizer(paths, " ");
      while(paths_tokens.hasMoreTokens()) {
        String path = paths_tokens.nextToken();
        // The prefix is appended with no separator: path "a.b", prefix "x" and class "C" give
        // "a.bx.C".
        if (prefix != null) {
          path+= prefix;
        }

        try {
          OCFDebug.debugln("Trying to init : "+path+"."+className);
          returnClass = Class.forName(path+"."+className);
        } catch (ClassNotFoundException cnfex) {
        }
      }
    }

    if (returnClass == null) {
      throw new ClassNotFoundException(className);
    }

    return returnClass;
  }

  /**
   * Throws OCFException instead of returning null when a name has no value and defaultValue is
   * null; a non-null defaultValue is returned for any missing name.
   */
  public static String getProperty(String property, String defaultValue) throws Exception {
    String value = null;

    /* if the property is a key */
    if (property.startsWith(KEYS_PROP_PREFIX)) {
      value = ocfKeys.getProperty(property, defaultValue);
      if (value == null) {
        throw new OCFException("Property : "+property+" not defined");
      }
    /* if the property has the raw client prefix */
    } else if (property.startsWith(OCFConstants.OCF_CLIENT_RAW_PROPERTY_PREFIX)) {
      property = property.substring(property.indexOf(OCFConstants.OCF_CLIENT_RAW_PROPERTY_PREFIX));
      value = OCFUtils.ocfProperties.getProperty(property, defaultValue);
      if (value == null) {
        throw new OCFException("Property : "+property+" not defined");
      }
    } else {
      value = OCFUtils.ocfProperties.getProperty(property, defaultValue);
      if (value == null) {

        // Client-prefixed names fall back to a default name built from the default prefix and the
        // text after the last dot, so a client name ending in ".timeout" is looked up as the
        // default prefix followed by "timeout".
        if (property.startsWith(OCFConstants.OCF_CLIENT_PROPERTY_PREFIX)) {
          String defaultProperty = (OCFConstants.OCF_DEFAULT_PROPERTY_PREFIX + property.substring(property.lastIndexOf(".")+1, property.length()));

          value = OCFUtils.ocfProperties.getProperty(defaultProperty, null);
          if (value == null) {
            throw new OCFException("Property : "+property+" not defined");
          }
          return value;
        }
        throw new OCFException("Property : "+property+" not defined");
      }
    }
    return value;
  }


  public static Enumeration listPropertyNames(boolean includeKeys) throws Exception {
    Enumeration holder = null;
    // Names from both tables are copied into one Vector, so the result does not change when the
    // tables do later.
    if (includeKeys) {
      Vector vectorHolder = new Vector();
      for (Enumeration names = OCFUtils.ocfProperties.propertyNames(); names.hasMoreElements();) {
        vectorHolder.addElement(names.nextElement());
      }
      for (Enumeration names = OCFUtils.ocfKeys.propertyNames(); names.hasMoreElements();) {
        vectorHolder.addElement(names.nextElement());
      }
      holder = vectorHolder.elements();
    } else {
      holder = OCFUtils.ocfProperties.propertyNames();
    }
    return holder;
  }

  protected static void loadOCFKeys() throws Exception {
    // Loads at most once; a missing or unreadable keys file leaves an empty table without error.
    if (ocfKeys != null) {
      return;
    }
    ocfKeys = new Properties();
    File opencardKeys = new File (OCF_KEYS_FILE);
    if (opencardKeys.exists() && opencardKeys.canRead()) {
      try (FileInputStream in = new FileInputStream(opencardKeys)) {
        Properties opencardKeysProp = new Properties();
        opencardKeysProp.load(in);
        for (Enumeration names = opencardKeysProp.propertyNames();names.hasMoreElements();) {
          String key = (String)names.nextElement();
          ocfKeys.put(key, opencardKeysProp.getProperty(key));
        }
      } catch (IOException ioe) {
        throw new Exception("Could not load OCF keys file: "+OCF_KEYS_FILE
            +"\n"+ioe.getLocalizedMessage());
      }
    }
  }

  protected static void loadOCFProperties() throws Exception {
    // Unlike the keys, this reload always starts from an empty table and throws if the file is
    // absent or unreadable.
    ocfProperties = new Properties();

    File opencard = new File (OCF_CONFIG_FILE);
    if (opencard.exists() && opencard.canRead()) {
      try (FileInputStream in = new FileInputStream(opencard)) {
        Properties opencardProp = new Properties();
        opencardProp.load(in);
        for (Enumeration names = opencardProp.propertyNames();names.hasMoreElements();) {
          String key = (String)names.nextElement();
          ocfProperties.put(key, opencardProp.getProperty(key));
        }
      } catch (IOException ioe) {
        throw new Exception("Could not load OCF property file: "+OCF_CONFIG_FILE
            +"\n"+ioe.getLocalizedMessage());
      }
    } else {
      throw new Exception("OCF properties file not present  or unable to read: "+OCF_CONFIG_FILE);
    }

  }

  /**
   * Each listener gets the same event; an exception from one listener is printed and the loop goes
   * on to the rest.
   */
  private static void notifyListeners(Properties source, String property, Object arg, Object arg1) {
    PropertyChangeEvent evt = new PropertyChangeEvent(source, property, arg, arg1);
    for(int i =0;i < propertyChangeListeners.size();i++) {
      try {
        ((PropertyChangeListener)propertyChangeListeners.elementAt(i)).propertyChange(evt);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  public static void setProperty(String property, String value) throws Exception {
    OCFDebug.debugln("OCFUtils::setProperty");
    if (property.startsWith(KEYS_PROP_PREFIX)) {
      // Locking the table keeps the in-memory change and the file rewrite together against
      // concurrent key writes.
      synchronized (ocfKeys) {
        ocfKeys.setProperty(property, value);
        try (FileOutputStream out = new FileOutputStream(OCF_KEYS_FILE)) {
          ocfKeys.store(out, null);
        }
      }
    } else {
      synchronized (ocfProperties) {
        // setProperty returns the previous value, or null for a new name, which becomes the
        // event's old value.
        String oldValue = (String)ocfProperties.setProperty(property, value);
        OCFDebug.debugln("OCFUtils::setProperty oldValue="+oldValue);
        updateCardProperties(ocfProperties);
        notifyListeners(ocfProperties, property, oldValue, value);
      }
    }
  }

  /**
   * Writes the whole table to the .new file first, copies the current file to .bak, then renames
   * .new over the live file, so a failed write never touches opencard.properties. Every exception
   * is printed and thrown on to the caller.
   */
  private static void updateCardProperties(Properties properties) throws Exception {
    FileInputStream in = null;
    FileOutputStream out = null;
    try {
      out =  new FileOutputStream(ocfConfigFileNew);
      properties.store(out, null);
      out.close();
      out = null;

      // Properties.store always writes a timestamp comment line, so an empty .new file means the
      // write did not happen.
      if (ocfConfigFileNew.length() <=0 ) {
        OCFDebug.debugln("failed to create opencard.properties.new");
        throw new IOException("failed to create " + OCF_CONFIG_FILE_NEW);
      }

      in = new FileInputStream(ocfConfigFile);
      out = new FileOutputStream(ocfConfigFileBak);
      // The live file is copied to .bak in 256-byte chunks; a missing live file makes the
      // FileInputStream constructor throw before .new is renamed.
      byte tmpbytes[] = new byte[256];
      int bytesread = 0;
      while ((bytesread = in.read(tmpbytes)) != -1) {
        out.write(tmpbytes,0,bytesread);
      }
      in.close();
      out.close();
      in = null;
      out = null;

      // rename opencard.properties.new to opencard.properties
      if (!ocfConfigFileNew.renameTo(ocfConfigFile))
        throw new IOException("failed to rename " + OCF_CONFIG_FILE_NEW);
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    } finally {
      // Closes only streams left open when an exception skipped the normal close.
      if (in != null) in.close();
      if (out != null) out.close();
    }
  }

}
