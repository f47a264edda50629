package emds.epi.impl.adapter.ldap2;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.impl.util.XMLHelper;
import emds.mapping.type.BaseTypeDef;
import emds.mapping.type.RootElementDef;
import emds.mapping.type.SimpleTypeDefInterface;
import emds.mapping.type.XMLElementDef;
import emds.util.type.SimpleTypes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Builds a type from the class descriptions in a LDAP channel for the given
 * search contexts
 *
 *
 */
public class TypeBuilder
{
  private ProcessScenario scenario;
  private LDAPReaderConfig ldapReaderConfig;
  /**
   * Class descriptions keyed by class name; a later class with the same name replaces an earlier
   * one.
   */
  private Map<String, LDAPClass> ldapClasses;

  public TypeBuilder(LDAPReaderConfig ldapReaderConfig, List<LDAPClass> objectClasses, ProcessScenario scenario)
  {
    this.ldapReaderConfig = ldapReaderConfig;
    this.scenario = scenario;
    ldapClasses = new HashMap<>();
    for (LDAPClass objectClass : objectClasses)
    {
      String name = objectClass.getClassName();
      ldapClasses.put(name, objectClass);
    }
  }


  /**
   * Writes a new content tree into the message type named after the reader config, creating the
   * type if the scenario has none. Returns true when the type already existed and false when it
   * was created here.
   */
  public boolean createType(List<LocalSearch> searches) throws EpiBaseException
  {
    String messageTypeName = ldapReaderConfig.getName();
    MessageType messageType = (MessageType) scenario.lookup(MessageType.class, messageTypeName);
    boolean exists = true;

    // A new type gets an empty target namespace and a root element named "result". An existing
    // type keeps its own namespace and root local name, and only its content is replaced.
    String targetNamespace = "";
    String rootName = "result";
    if (messageType == null)  // must be created new
    {
      messageType = (MessageType) scenario.create(MessageType.class);
      messageType.setName(messageTypeName);
      messageType.setDescription("created from ldap channel description");
      exists = false;
    }
    else  // reuse namespace and create a new content tree
    {
      targetNamespace = messageType.getMessageTypeNamespace();
      rootName = messageType.getMessageTypeRootName().getLocalPart();
    }

    RootElementDef rootElementDef =  new RootElementDef(targetNamespace, false, false);
    rootElementDef.setElementFormQualified(true);
    // The root element occurs exactly once.
    rootElementDef.init(rootName, null, 1, "1");

    // Each search becomes one child of the root, at positions 0, 1, 2 and so on in list order.
    int index = 0;
    for (LocalSearch search : searches)
    {
      addChildElementsTo(rootElementDef, search, index++);
    }

    messageType.setContent(rootElementDef);
    scenario.store(messageType);

    return exists;
  }

  /**
   * Elements for searched classes are optional and unbounded (0..*).
   */
  private void initElementDef(XMLElementDef elementDef, String objectClassName)
  {
    //todo: min max occurs
    int minOccurs = 0;
    String maxOccurs = "*";

    elementDef.init(XMLHelper.makeXML11Name(objectClassName), null, minOccurs, maxOccurs);
  }

  /**
   *
   * Create an XMLElementDef for a given attribute definition
   */
  private XMLElementDef addAttrElementTo(XMLElementDef parentDef, AttributeDefinition attrDef, int nextPos)
  {
    // Cardinality: a multi-valued attribute gets 0..* even when it is required. A required
    // single-valued attribute gets 1..1, and all others get 0..1.
    String attrName = attrDef.getAttrName();
    int minOccurs = 0;
    String maxOccurs = "1";
    if (attrDef.isMultiple())
      maxOccurs = "*";
    else if (attrDef.isRequired())
      minOccurs = 1;

    XMLElementDef attrElementDef = new XMLElementDef(parentDef, nextPos, false);
    attrElementDef.init(XMLHelper.makeXML11Name(attrName), null, minOccurs, maxOccurs);
    return attrElementDef;
  }

  /**
   * Adds another level below the given attribute and fills the given class below.
   *
   * @param attrDef The attribute
   * @param referencedClassName The name of the class to be mapped
   */
  private void resolveReference(XMLElementDef attrDef, String referencedClassName)
  {
    // The referencing attribute element gets a string "dn" XML attribute. The referenced class's
    // attributes are nested one level below it, at position 0.
    SimpleTypeDefInterface attrType = BaseTypeDef.lookupSimpleType(SimpleTypes.STRING);
    attrDef.addAttribute(new QName("dn"), null, attrType, false, null, false);

    addChildElementsTo(attrDef, referencedClassName, 0);
  }

  /**
   * Add all child elements below a given position to an root element using a
   * global class from the channel.
   * Only the next level of child elements/attribute references is created ( no recursion )
   * so circular references are no problem.
   *
   * @param parentDef The root element to be used for creation
   * @param objectClassName The name of the class to be mapped
   * @param nextPos The next position to add child element or attribute
   */
  private void addChildElementsTo(XMLElementDef parentDef, String objectClassName, int nextPos)
  {
    // The referenced class element is optional and single (0..1). Its children are plain attribute
    // elements only, so a class that refers back to itself does not loop.
    XMLElementDef childElementDef = new XMLElementDef(parentDef, nextPos, false);
    childElementDef.init(XMLHelper.makeXML11Name(objectClassName), null, 0, "1");

    int childPos = 0;
    LDAPClass ldapClass = ldapClasses.get(objectClassName);
    for (AttributeDefinition attrDef : ldapClass.getAttributes())
    {
      addAttrElementTo(childElementDef, attrDef, childPos++);
    }
  }

   /**
   * Add all child elements below a given position to an root element.
   * Those elements are attributes and a substitution reference ( the 'dn' attribute
   * below that contains enough information to access another class by
   * another class search.
   *
   *
   * @param parentDef The root element to be used for creation
   * @param search The parameters for searching a class instance
   * @param nextPos The next position to add child element or attribute
   */
  private void addChildElementsTo(XMLElementDef parentDef, LocalSearch search, int nextPos)
  {
    String objectClassName = search.getObjectClass();
    String referencedClassName = search.getReferencedClass();
    String referencingAttrName = search.getReferencingAttribute();
    // A reference is resolved only when both the referenced class and the referencing attribute
    // are given. Otherwise every attribute is added as a plain element.
    boolean referencesClass = referencedClassName != null && referencingAttrName != null;

    LDAPClass objectClass = ldapClasses.get(objectClassName);
    XMLElementDef childElementDef = new XMLElementDef(parentDef, nextPos, false);
    initElementDef(childElementDef, objectClass.getClassName());

    int childPos = 0;
    LDAPClass ldapClass = ldapClasses.get(objectClassName);
    for (AttributeDefinition attrDef : ldapClass.getAttributes())
    {
      // Attributes take positions 0..n-1 in the class's attribute order.
      XMLElementDef attrNode = addAttrElementTo(childElementDef, attrDef, childPos++);
      if (referencesClass)
      {
        String attrName = attrDef.getAttrName();
        if (attrName.equals(referencingAttrName))
        {
          // append a substitutable class
          // first variant: use all elements below the given direct child
          resolveReference(attrNode, referencedClassName);
        }
      }
    }

    // call recursively for each child
    for (LocalSearch childSearch : search.getChildSearches())
    {
      // Child searches continue the numbering after the attributes. For example, a class with 3
      // attributes and 2 child searches puts them at positions 3 and 4. Each child search nests
      // its own element, which recurses through the whole search tree.
      addChildElementsTo(childElementDef, childSearch, childPos++);
    }
  }


}
