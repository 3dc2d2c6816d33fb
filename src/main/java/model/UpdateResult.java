package model;

public final class UpdateResult {
}
