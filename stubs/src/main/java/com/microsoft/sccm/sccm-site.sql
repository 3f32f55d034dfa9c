-- An SCCM site database in its plainest form: two machines, their computer system, operating
-- system, processor and installed software views.
CREATE TABLE System_Data (MachineID BIGINT PRIMARY KEY, Name0 NVARCHAR(100));
INSERT INTO System_Data VALUES (16777220, 'PC-ONE'), (16777221, 'PC-TWO');
CREATE TABLE v_GS_Computer_System (ResourceID BIGINT, Manufacturer0 NVARCHAR(100), PrimaryOwnerName0 NVARCHAR(100),
  TotalPhysicalMemory0 BIGINT, NumberOfProcessors0 INT, Domain0 NVARCHAR(100), DomainRole0 INT, Name0 NVARCHAR(100),
  Model0 NVARCHAR(100), UserName0 NVARCHAR(100));
INSERT INTO v_GS_Computer_System VALUES (16777220, 'Lenovo', 'IT', 16777216, 8, 'corp.example', 1, 'PC-ONE', 'ThinkCentre M90', 'CORP\alice'),
  (16777221, 'HP', 'IT', 8388608, 4, 'corp.example', 1, 'PC-TWO', 'EliteDesk 800', 'CORP\bob');
CREATE TABLE v_GS_OPERATING_SYSTEM (ResourceID BIGINT, Caption0 NVARCHAR(100), Version0 NVARCHAR(50), BuildNumber0 NVARCHAR(50),
  ServicePackMajorVersion0 INT, ServicePackMinorVersion0 INT, SerialNumber0 NVARCHAR(50), TotalVirtualMemorySize0 BIGINT,
  TotalVisibleMemorySize0 BIGINT, FreePhysicalMemory0 BIGINT, OSArchitecture0 NVARCHAR(20), FreeVirtualMemory0 BIGINT);
INSERT INTO v_GS_OPERATING_SYSTEM VALUES (16777220, 'Microsoft Windows 11 Pro', '10.0.22631', '22631', 0, 0, '00330-80000-00000-AA111', 20000000, 16000000, 8000000, '64-bit', 9000000),
  (16777221, 'Microsoft Windows 10 Enterprise', '10.0.19045', '19045', 0, 0, '00329-00000-00003-AA222', 10000000, 8000000, 4000000, '64-bit', 5000000);
CREATE TABLE v_GS_PROCESSOR (ResourceID BIGINT, Name0 NVARCHAR(100), Manufacturer0 NVARCHAR(100), MaxClockSpeed0 INT,
  NumberOfCores0 INT, Stepping0 NVARCHAR(20), UniqueID0 NVARCHAR(50), Family0 INT);
INSERT INTO v_GS_PROCESSOR VALUES (16777220, 'Intel Core i7-10700', 'GenuineIntel', 2900, 8, '5', 'BFEBFBFF000A0655', 198),
  (16777221, 'Intel Core i5-8500', 'GenuineIntel', 3000, 6, '10', 'BFEBFBFF000906EA', 205);
CREATE TABLE v_GS_INSTALLED_SOFTWARE (ResourceID BIGINT, ARPDisplayName0 NVARCHAR(200), ProductID0 NVARCHAR(100),
  Publisher0 NVARCHAR(100), InstallDate0 NVARCHAR(20), ProductVersion0 NVARCHAR(50));
INSERT INTO v_GS_INSTALLED_SOFTWARE VALUES (16777220, '7-Zip 23.01', '7zip', 'Igor Pavlov', '20240105', '23.01'),
  (16777220, 'LibreOffice 7.6', 'lo76', 'The Document Foundation', '20240211', '7.6.4'),
  (16777221, 'Mozilla Firefox', 'ff', 'Mozilla', '20240301', '123.0');
