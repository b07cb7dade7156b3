package RalviVio;

public enum JoinType {
  INNER, LEFT, RIGHT, FULL, CROSS
}
