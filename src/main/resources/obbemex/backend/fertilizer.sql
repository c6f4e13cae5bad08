-- The fertilizer table and the fertilizers a new database starts with. Percentages of the product;
-- bag_kg is the weight of a bag, price the price of a bag.
CREATE TABLE fertilizer (
    name VARCHAR(100) PRIMARY KEY,
    n REAL, p REAL, k REAL, mg REAL, s REAL, zn REAL, b REAL, cu REAL, si REAL, ca REAL, fe REAL,
    bag_kg REAL, price REAL,
    kind VARCHAR(10)
);
INSERT INTO fertilizer VALUES
    ('Urea', 46, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 50, 120, 'inorganic'),
    ('CRU', 44, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 40, 150, 'inorganic'),
    ('Potassium chloride', 0, 0, 60, 0, 0, 0, 0, 0, 0, 0, 0, 50, 170, 'inorganic'),
    ('Superphosphate', 0, 12, 0, 0, 11, 0, 0, 0, 0, 19, 0, 50, 45, 'inorganic'),
    ('Compound 15-15-15', 15, 15, 15, 0, 0, 0, 0, 0, 0, 0, 0, 50, 150, 'inorganic'),
    ('NK 25-0-20', 25, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0, 50, 140, 'inorganic'),
    ('Chicken manure', 1.6, 1.5, 0.9, 0.5, 0, 0, 0, 0, 0, 2, 0, 25, 15, 'organic'),
    ('Pig manure', 0.6, 0.5, 0.4, 0.2, 0, 0, 0, 0, 0, 1, 0, 25, 8, 'organic');
