-- Stand-in for the data platform's database: the plain schema of com.axioma.datacontroller.JdbcDataController.
-- JdbcDataController runs these statements when it connects. Dates are DATE, tags are text arrays.
CREATE TABLE IF NOT EXISTS dc_schema_version (version INT NOT NULL);
-- application users (checked by DirectDataControllerFactory.getInstanceWithCache) and user groups
CREATE TABLE IF NOT EXISTS dc_user (name TEXT PRIMARY KEY, password TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS dc_group (name TEXT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS dc_currency (iso TEXT PRIMARY KEY, description TEXT);
-- kind: SIMPLE, CASH, COMPOSITE (composition = its constituents attribute) or FUTURE (benchmark and/or composite
-- asset holding the underlying, composition = the underlying's constituents attribute); null dates: always active
CREATE TABLE IF NOT EXISTS dc_asset (symbol TEXT PRIMARY KEY, kind TEXT NOT NULL DEFAULT 'SIMPLE', composition TEXT,
    benchmark TEXT, composite TEXT, from_date DATE, thru_date DATE);
-- attributes: unit NUMBER or SHARES (num_value), CURRENCY or PRICE (num_value in currency), TEXT (text_value);
-- portfolio holdings and factor exposures ("<model>.<factor>") are attributes too
CREATE TABLE IF NOT EXISTS dc_attribute (name TEXT PRIMARY KEY, description TEXT, unit TEXT NOT NULL,
    tags TEXT[] NOT NULL DEFAULT '{}');
CREATE TABLE IF NOT EXISTS dc_attribute_value (name TEXT NOT NULL, date DATE NOT NULL, symbol TEXT NOT NULL,
    num_value DOUBLE PRECISION, text_value TEXT, currency TEXT, PRIMARY KEY (name, date, symbol));
-- value per currency, e.g. name 'Exchange Rate': value of one unit of iso in a common unit
CREATE TABLE IF NOT EXISTS dc_currency_value (name TEXT NOT NULL, date DATE NOT NULL, iso TEXT NOT NULL,
    value DOUBLE PRECISION NOT NULL, PRIMARY KEY (name, date, iso));
CREATE TABLE IF NOT EXISTS dc_factor_attribute (name TEXT PRIMARY KEY, description TEXT, tags TEXT[] NOT NULL DEFAULT '{}');
CREATE TABLE IF NOT EXISTS dc_factor_value (name TEXT NOT NULL, date DATE NOT NULL, factor TEXT NOT NULL,
    value DOUBLE PRECISION NOT NULL, PRIMARY KEY (name, date, factor));
-- risk model on a date: its factors are those of its covariance rows; exposures are the attributes named after the
-- factors, specific risks the attribute '<model>.Specific Risk'
CREATE TABLE IF NOT EXISTS dc_risk_model (name TEXT PRIMARY KEY, description TEXT, tags TEXT[] NOT NULL DEFAULT '{}');
CREATE TABLE IF NOT EXISTS dc_factor_covariance (model TEXT NOT NULL, date DATE NOT NULL, factor1 TEXT NOT NULL,
    factor2 TEXT NOT NULL, value DOUBLE PRECISION NOT NULL, PRIMARY KEY (model, date, factor1, factor2));
CREATE TABLE IF NOT EXISTS dc_specific_covariance (model TEXT NOT NULL, date DATE NOT NULL, symbol1 TEXT NOT NULL,
    symbol2 TEXT NOT NULL, value DOUBLE PRECISION NOT NULL, PRIMARY KEY (model, date, symbol1, symbol2));
-- classification tree per date (root: parent NULL; weight: the node's weight in its parent), levels: one name per
-- depth starting with the root's; members: assets (with weights) of the leaves
CREATE TABLE IF NOT EXISTS dc_classification (name TEXT PRIMARY KEY, description TEXT, levels TEXT[],
    tags TEXT[] NOT NULL DEFAULT '{}');
CREATE TABLE IF NOT EXISTS dc_classification_node (name TEXT NOT NULL, date DATE NOT NULL, node TEXT NOT NULL,
    parent TEXT, weight DOUBLE PRECISION NOT NULL DEFAULT 1, description TEXT, PRIMARY KEY (name, date, node));
CREATE TABLE IF NOT EXISTS dc_classification_member (name TEXT NOT NULL, date DATE NOT NULL, node TEXT NOT NULL,
    symbol TEXT NOT NULL, weight DOUBLE PRECISION NOT NULL DEFAULT 1, PRIMARY KEY (name, date, node, symbol));
-- portfolio on a date; holdings: attribute of the portfolio's name (SHARES, NUMBER = weights, CURRENCY = amounts)
CREATE TABLE IF NOT EXISTS dc_portfolio (name TEXT NOT NULL, date DATE NOT NULL, description TEXT, reference_type TEXT,
    reference_value DOUBLE PRECISION, reference_currency TEXT, PRIMARY KEY (name, date));
CREATE TABLE IF NOT EXISTS dc_portfolio_defaults (name TEXT NOT NULL, key TEXT NOT NULL, position INT NOT NULL,
    value TEXT, PRIMARY KEY (name, key, position));
-- strategy as JSON, with its access model
CREATE TABLE IF NOT EXISTS dc_strategy (name TEXT PRIMARY KEY, body TEXT NOT NULL, owner TEXT, shared_group TEXT,
    permission TEXT);
CREATE TABLE IF NOT EXISTS dc_task (name TEXT NOT NULL, type TEXT NOT NULL, description TEXT,
    archived BOOLEAN NOT NULL DEFAULT FALSE, PRIMARY KEY (name, type));
CREATE TABLE IF NOT EXISTS dc_task_instance (id SERIAL PRIMARY KEY, task TEXT NOT NULL, type TEXT NOT NULL,
    description TEXT, archived BOOLEAN NOT NULL DEFAULT FALSE, status TEXT, start_time TIMESTAMP, end_time TIMESTAMP,
    parameters TEXT);
