package tasksupport;

public final class ByteKeyTable {
}
