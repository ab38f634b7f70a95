package unnamed;

/** The engine's own type; Java only passes it to and from the natives. */
public class Source {
}
