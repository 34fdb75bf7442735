-- Data of the DbDao tests and of the optimization service example, for the data-controller stand-in
-- (tables: stubs/src/main/resources/datacontroller-schema.sql). Two days of prices and exchange rates,
-- risk model M (2 style factors) on 2024-01-02, benchmark BM1, a sector attribute, classification MyClass,
-- share portfolio P1, strategy S1 (minimum variance, budget) and the application user analyst/secret.
INSERT INTO dc_user VALUES ('analyst', 'secret');
INSERT INTO dc_currency VALUES ('USD', 'US Dollar'), ('EUR', 'Euro');
INSERT INTO dc_currency_value VALUES ('Exchange Rate', '2024-01-02', 'USD', 1), ('Exchange Rate', '2024-01-02', 'EUR', 1.10),
  ('Exchange Rate', '2024-01-03', 'USD', 1), ('Exchange Rate', '2024-01-03', 'EUR', 1.12);
INSERT INTO dc_asset (symbol) VALUES ('AAA'), ('BBB');
INSERT INTO dc_attribute VALUES ('market.Price', 'Price', 'PRICE', '{FUNDAMENTAL_ATTRIBUTE}'),
  ('market.Description', 'Description', 'TEXT', '{}'), ('market.description', 'Description', 'TEXT', '{}'),
  ('market.Cumulative Return', 'Cumulative Return', 'CURRENCY', '{}'), ('BM1', 'Benchmark 1', 'NUMBER', '{BENCHMARK,DISPLAY_AS_PERCENT}'),
  ('M.Value', 'Value', 'NUMBER', '{}'), ('M.Size', 'Size', 'NUMBER', '{}'), ('M.Specific Risk', 'Specific Risk', 'NUMBER', '{}'),
  ('market.GICS.Sectors', 'GICS Sectors', 'TEXT', '{CLASSIFICATION_ATTRIBUTE}'), ('P1', 'Portfolio 1', 'SHARES', '{HOLDINGS}');
INSERT INTO dc_attribute_value VALUES ('market.Price', '2024-01-02', 'AAA', 10, NULL, 'USD'),
  ('market.Price', '2024-01-02', 'BBB', 20, NULL, 'EUR'), ('market.Price', '2024-01-03', 'AAA', 11, NULL, 'USD'),
  ('market.Price', '2024-01-03', 'BBB', 20, NULL, 'EUR'), ('market.Cumulative Return', '2024-01-02', 'AAA', 1, NULL, 'USD'),
  ('market.Cumulative Return', '2024-01-03', 'AAA', 1.12, NULL, 'USD'), ('market.Description', '2024-01-02', 'AAA', NULL, 'Alpha Inc', NULL),
  ('market.Description', '2024-01-02', 'BBB', NULL, 'Beta AG', NULL), ('market.description', '2024-01-02', 'AAA', NULL, 'Alpha Inc', NULL),
  ('market.description', '2024-01-02', 'BBB', NULL, 'Beta AG', NULL), ('BM1', '2024-01-02', 'AAA', 0.6, NULL, NULL),
  ('BM1', '2024-01-02', 'BBB', 0.4, NULL, NULL), ('M.Value', '2024-01-02', 'AAA', 0.3, NULL, NULL),
  ('M.Value', '2024-01-02', 'BBB', -0.2, NULL, NULL), ('M.Size', '2024-01-02', 'AAA', 1.1, NULL, NULL),
  ('M.Size', '2024-01-02', 'BBB', 0.9, NULL, NULL), ('M.Specific Risk', '2024-01-02', 'AAA', 0.25, NULL, NULL),
  ('M.Specific Risk', '2024-01-02', 'BBB', 0.30, NULL, NULL), ('market.GICS.Sectors', '2024-01-02', 'AAA', NULL, 'Energy', NULL),
  ('market.GICS.Sectors', '2024-01-02', 'BBB', NULL, 'Health', NULL), ('P1', '2024-01-02', 'AAA', 100, NULL, NULL),
  ('P1', '2024-01-02', 'BBB', 50, NULL, NULL);
INSERT INTO dc_risk_model VALUES ('M', 'Model M', '{}');
INSERT INTO dc_factor_covariance VALUES ('M', '2024-01-02', 'M.Value', 'M.Value', 0.04),
  ('M', '2024-01-02', 'M.Value', 'M.Size', 0.01), ('M', '2024-01-02', 'M.Size', 'M.Size', 0.09);
INSERT INTO dc_specific_covariance VALUES ('M', '2024-01-02', 'AAA', 'BBB', 0.002);
INSERT INTO dc_classification VALUES ('M.Common Factors', 'Factor types of M', '{Root,Type,Factor}', '{}'),
  ('MyClass', 'A custom classification', '{All,Bucket}', '{CUSTOM_CLASSIFICATION}');
INSERT INTO dc_classification_node VALUES ('M.Common Factors', '2024-01-02', 'M.Common Factors', NULL, 1, NULL),
  ('M.Common Factors', '2024-01-02', 'M.Style', 'M.Common Factors', 1, 'Style'),
  ('M.Common Factors', '2024-01-02', 'M.Value', 'M.Style', 1, NULL), ('M.Common Factors', '2024-01-02', 'M.Size', 'M.Style', 1, NULL),
  ('MyClass', '2024-01-02', 'MyClass', NULL, 1, NULL), ('MyClass', '2024-01-02', 'Big', 'MyClass', 1, 'Big caps'),
  ('MyClass', '2024-01-02', 'Small', 'MyClass', 1, 'Small caps');
INSERT INTO dc_classification_member VALUES ('MyClass', '2024-01-02', 'Big', 'AAA', 1), ('MyClass', '2024-01-02', 'Small', 'BBB', 1);
INSERT INTO dc_portfolio (name, date, description) VALUES ('P1', '2024-01-02', 'Portfolio 1');
INSERT INTO dc_strategy (name, body) VALUES ('S1', '{"name":"S1","date":"2024-01-02","options":{},"localUniverse":{"entries":[{"name":"MASTER","type":"SET","action":"INCLUDE"}]},'
  || '"objectiveTerms":[{"name":"Risk","type":"VARIANCE","properties":{"set-ref":["MASTER"],"riskmodel-ref":["M"]}}],'
  || '"objectives":[{"name":"MinRisk","target":"MINIMIZE","objectiveTerms":[{"term":{"name":"Risk"},"weight":1.0,"position":0}],"active":true}],'
  || '"constraints":[{"name":"Budget","type":{"name":"BUDGET"},"position":0,"priority":-1,"properties":{"use-budget-value":["true"],"enabled":["true"]},"selection":[]}]}');
