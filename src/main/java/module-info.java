/**
 * Requires JDBC modules and registers DYCryptoProvider as a java.security Provider.
 */
module ekm.java.client {
	requires java.sql;
	requires java.sql.rowset;
	exports com.evderex.provider;
	provides java.security.Provider with com.evderex.provider.DYCryptoProvider;
}
