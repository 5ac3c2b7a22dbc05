package sage;

public enum BodyType {
    Circular
}
