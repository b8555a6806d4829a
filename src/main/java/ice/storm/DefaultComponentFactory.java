package ice.storm;

/**
 * The factory StormBase uses for pilots and scripters when none is set: the pilots and scripters
 * listed in the resource ice/storm/storm.txt.
 */
public class DefaultComponentFactory extends SimpleFactory {
}
