package ice.storm;

/**
 * Script-side proxy for the document of a viewport.
 */
public class DocumentProxy  extends DynamicObject {

  public DocumentProxy(String vID) {viewportId = vID;}

  final public String getViewportId () {return viewportId;}

  /**
   * Null makes the script-side toString describe this proxy itself.
   */
  public Object javaReflectionTarget() { return null;}

  String viewportId;
}
