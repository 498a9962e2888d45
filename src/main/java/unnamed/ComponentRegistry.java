/*
 * Maps an integer component type id to the runtime Class of the matching component, and declares
 * those ids as sequential constants. classForType tests the id against a chain of comparisons; a
 * matching branch builds an instance and returns its getClass(), while ids with no branch, or with
 * an explicit null branch, give null. Because each TYPE_n is assigned by incrementing one shared
 * counter in declaration order, each id equals its position: TYPE_0 is 0 and TYPE_42 is 42.
 */
package unnamed;

public class ComponentRegistry {

  private ComponentRegistry() {
  }

  /**
   * Returns the component class registered for the given type id, or null.
   */
  public static Class classForType(int type) {
    // Stays null for any id that no branch matches, so callers must handle a null Class.
    Class result = null;
    // Each matching branch constructs a new component only to read its class, so that constructor
    // runs on every lookup. TYPE_0, 16, 22, 28, 31, 35 and 36 map to null on purpose, as do ids
    // with no branch.
    if (type == TYPE_0)
      result = null;
    else if (type == TYPE_1)
      result = new ButtonWidget().getClass();
    else if (type == TYPE_2)
      result =  new CheckItem().getClass();
    else if (type == TYPE_3)
      result = new RadioGroup().getClass();
    else if (type == TYPE_4)
      result =  new MenuWidget().getClass();
    else if (type == TYPE_6)
      result = new InputField().getClass();
    else if (type == TYPE_7)
      result =  new TextItem().getClass();
    else if (type == TYPE_8)
      result =  new TextLabel().getClass();
    else if (type == TYPE_9)
      result =  new ItemList().getClass();
    else if (type == TYPE_10)
      result =  new WrappedText().getClass();
    else if (type == TYPE_11)
      result =  new IntRangeItem().getClass();
    else if (type == TYPE_12)
      result =  new Gauge().getClass();
    else if (type == TYPE_13)
      result =  new TextElement().getClass();
    else if (type == TYPE_14)
      result =  new CommandButton().getClass();
    else if (type == TYPE_15)
      result =  new NavButton().getClass();
    else if (type == TYPE_16)
      result =  null;
    else if (type == TYPE_17)
      result =  (new SearchScreen()).getClass();
    else if (type == TYPE_19)
      result =  new ContentView().getClass();
    else if (type == TYPE_20)
      result =  new WebPage().getClass();
    else if (type == TYPE_21)
      result =  new FocusNavigator().getClass();
    else if (type == TYPE_22)
      result =  null;
    else if (type == TYPE_23)
      result =  new PageView().getClass();
    else if (type == TYPE_24)
      result =  new HomePage().getClass();
    else if (type == TYPE_25)
      result =  new ComponentContainer().getClass();
    else if (type == TYPE_26)
      result =  new PageWidget().getClass();
    else if (type == TYPE_27)
      result =  new Frame().getClass();
    else if (type == TYPE_28)
      result =  null;
    else if (type == TYPE_31)
      result =  null;
    else if (type == TYPE_35)
      result =  null;
    else if (type == TYPE_36)
      result =  null;
    else if (type == TYPE_37)
      result =  new FlowLayout().getClass();
    else if (type == TYPE_38)
      result =  new RowLayout2().getClass();
    else if (type == TYPE_39)
      result =  new RowLayout().getClass();
    else if (type == TYPE_40)
      result =  LineBreak.getInstance().getClass();
    else if (type == TYPE_5)
      result =  new ImageElement().getClass();
    else if (type == TYPE_42)
      result =  new HorizontalRule().getClass();
    else
      result =  null;
    // For example, classForType(37) returns FlowLayout's class, classForType(18) returns null, and
    // classForType(99) also returns null.
    return result;
  }

  /**
   * Counter shared by the constant initializers below. Static initializers run in textual order,
   * so this is 0 before TYPE_0 takes it.
   */
  private static int nextTypeId = 0;
  /**
   * Inserting or removing a constant renumbers every constant after it, which changes any stored
   * or hard-coded id.
   */
  public static final int TYPE_0 = nextTypeId++;
  public static final int TYPE_1 = nextTypeId++;
  public static final int TYPE_2 = nextTypeId++;
  public static final int TYPE_3 = nextTypeId++;
  public static final int TYPE_4 = nextTypeId++; // MenuWidget
  public static final int TYPE_5 = nextTypeId++;
  public static final int TYPE_6 = nextTypeId++;
  public static final int TYPE_7 = nextTypeId++;
  public static final int TYPE_8 = nextTypeId++;
  public static final int TYPE_9 = nextTypeId++;
  public static final int TYPE_10 = nextTypeId++;
  public static final int TYPE_11 = nextTypeId++;
  public static final int TYPE_12 = nextTypeId++;
  public static final int TYPE_13 = nextTypeId++;
  public static final int TYPE_14 = nextTypeId++;
  public static final int TYPE_15 = nextTypeId++;
  public static final int TYPE_16 = nextTypeId++;
  public static final int TYPE_17 = nextTypeId++;
  /**
   * No branch in classForType tests this id, so it maps to null.
   */
  public static final int TYPE_18 = nextTypeId++;
  public static final int TYPE_19 = nextTypeId++;
  public static final int TYPE_20 = nextTypeId++;
  public static final int TYPE_21 = nextTypeId++;
  public static final int TYPE_22 = nextTypeId++;
  public static final int TYPE_23 = nextTypeId++;
  public static final int TYPE_24 = nextTypeId++;
  public static final int TYPE_25 = nextTypeId++;
  public static final int TYPE_26 = nextTypeId++; // PageWidget
  public static final int TYPE_27 = nextTypeId++; // Frame
  public static final int TYPE_28 = nextTypeId++;
  /**
   * TYPE_29, 30, 32, 33, 34 and 41 also have no branch and map to null.
   */
  public static final int TYPE_29 = nextTypeId++;
  public static final int TYPE_30 = nextTypeId++;
  public static final int TYPE_31 = nextTypeId++;
  public static final int TYPE_32 = nextTypeId++;
  public static final int TYPE_33 = nextTypeId++;
  public static final int TYPE_34 = nextTypeId++;
  public static final int TYPE_35 = nextTypeId++;
  public static final int TYPE_36 = nextTypeId++;
  public static final int TYPE_37 = nextTypeId++;  // FlowLayout
  public static final int TYPE_38 = nextTypeId++;  // RowLayout2
  public static final int TYPE_39 = nextTypeId++;  // RowLayout
  public static final int TYPE_40 = nextTypeId++;
  public static final int TYPE_41 = nextTypeId++;
  public static final int TYPE_42 = nextTypeId++;

}
