public interface Resettable {
}
