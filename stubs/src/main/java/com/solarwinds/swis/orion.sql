CREATE SCHEMA Orion;
CREATE TABLE Orion.Nodes (NodeID BIGINT PRIMARY KEY, Caption VARCHAR(100), Vendor VARCHAR(100), MachineType VARCHAR(100), IPAddress VARCHAR(50), SysName VARCHAR(100), IOSVersion VARCHAR(50));
INSERT INTO Orion.Nodes VALUES (1, 'pc-one', 'Windows', 'Windows 2019 Server', '10.0.0.11', 'pc-one.example.local', '10.0.17763');
INSERT INTO Orion.Nodes VALUES (2, 'pc-two', 'Microsoft', 'Windows 11', '10.0.0.12', 'pc-two.example.local', '10.0.22631');
INSERT INTO Orion.Nodes VALUES (3, 'core-switch', 'Cisco', 'Catalyst 9300', '10.0.0.1', 'core-switch', '17.9');
