-- The server's own tables, in the database of each instance's "palio" connector (PostgreSQL).

create table P_CONNECTORS (
	NAME varchar(100) not null primary key,
	URL varchar(1000) not null,
	DRIVER varchar(250)
);

create table P_CONNECTORS_PROPS (
	P_CONN_NAME varchar(100) not null,
	NAME varchar(250) not null,
	VALUE varchar(4000)
);

create table P_TASKS (
	ID bigint not null primary key,
	NAME varchar(250),
	DESCRIPTION varchar(4000),
	START_DATE timestamp,
	PERIOD bigint,
	OBJECT_ID bigint,
	ACTIVE char(1),
	GROUP_ID bigint,
	PRIORITY bigint
);

create sequence P_TASKS_S;

-- stored objects: the code text is one Java fragment
create table P_OBJECTS (
	ID bigint not null primary key,
	CODE varchar(250) not null unique,
	CODE_TEXT text
);

-- sessions; nothing in the server logs users in, so the rows are put here by a deployment
create table P_SESSIONS (
	ID bigint not null primary key,
	SESSION_KEY varchar(100) not null,
	USER_ID bigint,
	CONNECTOR_NAME varchar(100),
	EXPIRES timestamp
);
