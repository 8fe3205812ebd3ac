-- A small sample site for the host daemon stand-in, loaded into an empty database by the start.
-- One iSTAR controller (address = panel id PANEL) with one ACM and its devices, account 1.
insert into Dev(DTYPE, unid, accountUnid, name, enabled, devType, devSubType, devMod, devUse, address, physicalParent_unid, logicalParent_unid, timeZone) values
  ('Controller', 1, 1, 'iSTAR Panel', true, 'IO_CONTROLLER', null, 'IO_CONTROLLER_SOFTWARE_HOUSE_ISTAR_OPEN', null, 'PANEL', null, null, 'America/New_York'),
  ('Controller', 2, 1, 'ACM 1', true, 'IO_CONTROLLER', 'IO_CONTROLLER_SUB', 'IO_CONTROLLER_SOFTWARE_HOUSE_ISTAR_OPEN_ACM', null, '1', 1, null, null),
  ('Door', 7, 1, 'Front Door', true, 'DOOR', null, null, null, null, 2, null, null),
  ('CredReader', 3, 1, 'Front Door Reader', true, 'CRED_READER', null, null, null, null, 2, 7, null),
  ('Sensor', 4, 1, 'Front Door Contact', true, 'SENSOR', null, null, null, null, 2, 7, null),
  ('Sensor', 5, 1, 'ACM 1 Tamper', true, 'SENSOR', null, null, 'SENSOR_TAMPER', null, 2, 2, null),
  ('Actuator', 6, 1, 'Front Door Lock', true, 'ACTUATOR', null, null, null, null, 2, 7, null),
  ('DevGroup', 8, 1, 'All Doors', true, 'DEV_GROUP', null, null, null, null, 1, null, null);
insert into DevGroupMember(DevGroup_unid, members_unid) values (8, 7);

insert into DataLayout(unid, accountUnid, name, bitCount, facilityCodeStart, facilityCodeLength, cardNumberStart, cardNumberLength) values
  (20, 1, '26-bit Wiegand', 26, 1, 8, 9, 16);
insert into DataFormat(unid, accountUnid, name, dataLayout_unid) values
  (21, 1, '26-bit site 12', 20),
  (22, 1, '26-bit site 34', 20);

insert into HolType(unid, accountUnid, name) values (30, 1, 'Public holiday');
insert into HolCal(unid, accountUnid, name) values (31, 1, 'Holidays');
insert into Hol(unid, accountUnid, name, holDate, holType_unid, holCal_unid) values (32, 1, 'New Year', '2027-01-01', 30, 31);

insert into Sched(unid, accountUnid, name) values (40, 1, 'Business hours'), (41, 1, 'Weekend mornings');
insert into SchedElement(unid, sched_unid, startTime, endTime) values (42, 40, '08:00', '18:00'), (43, 41, '09:00', '13:00');
insert into SchedElementDay(SchedElement_unid, days) values
  (42, 'MONDAY'), (42, 'TUESDAY'), (42, 'WEDNESDAY'), (42, 'THURSDAY'), (42, 'FRIDAY'), (43, 'SATURDAY'), (43, 'SUNDAY');
insert into SchedElementHolType(SchedElement_unid, holTypes_unid) values (43, 30);

-- The front door is unlocked during business hours.
insert into ScheduledDoorModePolicy(unid, accountUnid, name, door_unid, sched_unid, doorModeType) values
  (50, 1, 'Front door open in business hours', 7, 40, 'UNLOCKED');

insert into CredTemplate(unid, accountUnid, name, pinLength) values (60, 1, 'Card and PIN', 6);

insert into Priv(DTYPE, unid, accountUnid, name, privType, sched_unid) values ('DoorAccessPriv', 80, 1, 'Staff access', 'DOOR', 40);
insert into DoorAccessPrivDev(DoorAccessPriv_unid, doors_unid) values (80, 7);

-- A holder with two cards, and a visitor card with no holder.
insert into CredHolder(unid, accountUnid, name) values (70, 1, 'Alice Smith');
insert into CredHolderPriv(CredHolder_unid, privs_unid) values (70, 80);
insert into Cred(unid, accountUnid, name, credHolder_unid, cardNum, pin, dataFormat_unid) values
  (71, 1, 'Alice card 1', 70, 1001, '123456', 21),
  (72, 1, 'Alice card 2', 70, 1002, null, 22),
  (73, 1, 'Visitor 1', null, 2001, null, 21);
insert into CredPriv(Cred_unid, privs_unid) values (73, 80);

alter sequence hibernate_sequence restart with 1000;
