package at.grid.cms.storage;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;
import java.util.function.UnaryOperator;

/**
 * Adapts the SQL that the framework writes to a database's dialect: a connection handed out by a
 * storage is wrapped so that every statement text passes the storage's rewriting first. Quoted
 * literals are never rewritten, see {@link #outsideLiterals(String, UnaryOperator)}.
 */
class SqlDialect implements InvocationHandler {

  private final Object target;
  private final UnaryOperator<String> dialect;

  private SqlDialect(Object target, UnaryOperator<String> dialect) {
    this.target = target;
    this.dialect = dialect;
  }

  static Connection wrap(Connection conn, UnaryOperator<String> dialect) {
    return (Connection) Proxy.newProxyInstance(SqlDialect.class.getClassLoader(), new Class<?>[] { Connection.class },
        new SqlDialect(conn, dialect));
  }

  /** Returns the database's own connection of a wrapped one. */
  static Connection unwrap(Connection conn) {
    if (conn != null && Proxy.isProxyClass(conn.getClass()) && Proxy.getInvocationHandler(conn) instanceof SqlDialect) {
      return (Connection) ((SqlDialect) Proxy.getInvocationHandler(conn)).target;
    }
    return conn;
  }

  @Override
  public Object invoke(Object proxy, java.lang.reflect.Method m, Object[] args) throws Throwable {
    if ("equals".equals(m.getName())) return args[0] == proxy || target.equals(args[0]);
    if (args != null && args.length > 0 && args[0] instanceof String) args[0] = dialect.apply((String) args[0]);
    try {
      Object result = m.invoke(target, args);
      return result instanceof Statement && m.getReturnType().isInterface()
          ? Proxy.newProxyInstance(SqlDialect.class.getClassLoader(), new Class<?>[] { m.getReturnType() }, new SqlDialect(result, dialect))
          : result;
    } catch (InvocationTargetException ex) {
      throw ex.getCause();
    }
  }

  /**
   * For a database that keeps booleans as text ('t'/'f', 'true'/'false'): boolean columns become
   * char(5), and the system's boolean columns used as conditions are compared with the true
   * values. Meant for a part of a statement outside its literals.
   */
  static String textBooleans(String s) {
    return s
        .replaceAll("(?i)\\bboolean\\b", "char(5)")
        .replaceAll("(?i)\\bnot\\s+((\\w+\\.)?(deleted|superadmin|inactive|loggedin))\\b", "$1 not in ('t','true')")
        .replaceAll("(?i)(where|\\()\\s*((\\w+\\.)?(deleted|superadmin|inactive|loggedin))\\s*(\\)|$)", "$1 $2 in ('t','true')$5");
  }

  /**
   * Applies the rewriting to the parts of the statement outside its quoted literals.
   */
  static String outsideLiterals(String sql, UnaryOperator<String> rewrite) {
    String[] parts = sql.split("'", -1);
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < parts.length; i++) {
      if (i > 0) sb.append('\'');
      sb.append(i % 2 == 0 ? rewrite.apply(parts[i]) : parts[i]);
    }
    return sb.toString();
  }
}
